/*
 * Stand-in for the AppLovin MAX SDK (not served by a registry here): only the members this
 * project calls. The SDK initialises at once and answers on the main looper.
 */
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.roundToInt

internal fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class AppLovinSdk private constructor() {
    var mediationProvider: String? = null

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    fun initializeSdk(listener: SdkInitializationListener) {
        postToMain { listener.onSdkInitialized(AppLovinSdkConfiguration()) }
    }

    companion object {
        private val sdk = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = sdk
    }
}

class AppLovinSdkConfiguration

/** The stand-in serves no personalised ads, so the privacy flags change nothing. */
object AppLovinPrivacySettings {
    @JvmStatic
    fun setHasUserConsent(consent: Boolean, context: Context) {}

    @JvmStatic
    fun setIsAgeRestrictedUser(restricted: Boolean, context: Context) {}

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean, context: Context) {}
}

object AppLovinSdkUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
