/*
 * A singleton that keeps one ad-free flag in a private SharedPreferences file, which every read
 * and write reopens from the given Context.
 */
package app.analytics

import android.content.Context

/** Remembers whether the user owns the remove-ads product. */
class Prefs private constructor() {

    /**
     * Gives false when the flag was never written.
     */
    fun isAdFree(context: Context): Boolean = preferences(context).getBoolean(KEY_FRAN, false)

    fun setFran(context: Context, adFree: Boolean) {
        // apply() updates the in-memory copy at once and writes it to disk in the background.
        preferences(context).edit().putBoolean(KEY_FRAN, adFree).apply()
    }

    private fun preferences(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    companion object {
        private const val NAME = "fran_prefs"
        private const val KEY_FRAN = "fran_ad_not"
        private val instance = Prefs()

        @JvmStatic
        fun getInstance(): Prefs = instance
    }
}
