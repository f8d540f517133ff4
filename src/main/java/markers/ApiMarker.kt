package markers

/** Marks a member as part of the public API. */
annotation class ApiMarker
