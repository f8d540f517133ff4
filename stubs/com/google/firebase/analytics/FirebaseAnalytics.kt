/* Stand-in for Firebase Analytics (not served by a registry here): each event is written to the log. */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", name + " " + params)
    }

    internal companion object {
        val instance = FirebaseAnalytics()
    }
}
