/*
 * Thin wrappers over android.util.Log that use one shared tag.
 */
package app.analytics

import android.util.Log

object Logger {
    private const val TAG = "Fran"

    /** Logs the class and method that called it. */
    fun logCaller() {
        // Index 0 is the frame of logCaller itself, so index 1 is the method that called it.
        val caller = Throwable().stackTrace[1]
        Log.d(TAG, caller.className + "." + caller.methodName)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
