/* Stand-in for Firebase (not served by a registry here): the entry point the Kotlin extensions hang on. */
package com.google.firebase.ktx

object Firebase
