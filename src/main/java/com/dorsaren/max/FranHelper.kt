/*
 * Wraps AppLovin MAX ad loading, in-app purchase and Firebase analytics behind one process-wide
 * helper that the app reaches through getInstance. initAds runs first: it checks the signing
 * certificate against a value from the native library, stops early for ad-free users, then starts
 * the SDK, whose ready callback loads splash, banner or native, interstitial and rewarded ads in a
 * timed sequence. The show methods read the adFree flag and the ad objects that this sequence
 * fills in, and report to the shared Callback. Interstitial retry state lives in companion fields,
 * so it is shared by every caller.
 */
package com.dorsaren.max

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.widget.Toast
import app.analytics.Logger
import app.analytics.Prefs
import app.lifecycle.ActivityCallback
import lifecycle.Callback
import ads.AppOpenAd
import ads.BannerAd
import ads.BillingManager
import ads.InterstitialAdController
import ads.NativeAdController
import ads.RewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Singleton holding all ad objects; every field stays null until the matching load step in
 * onSdkReady runs.
 */
@Suppress("unused")
class FranHelper private constructor() {
    /**
     * Set from Prefs in initAds; when true, every show method skips the ads and goes straight to
     * the callback.
     */
    var adFree = false
    /**
     * Passed to FranWindow.addToWindow when the purchase window is first shown.
     */
    private var windowGravity = 1
    private var callback: Callback? = null
    private var window: FranWindow? = null
    private var splashAd: AppOpenAd? = null
    /**
     * Holds either a BannerAd or a NativeAdController, depending on which bottom unit id initAds
     * received.
     */
    private var bottomAd: ActivityCallback? = null
    private var topAd: ActivityCallback? = null
    private var rewardedAd: RewardedAd? = null
    private var interstitialAd: InterstitialAdController? = null
    var analytics: FirebaseAnalytics? = null
        private set

    init {
        // A second construction, for example by reflection after InstanceHolder has built one,
        // throws instead of creating another helper.
        if (instantiated) {
            throw Throwable("SingleTon is being attacked.")
        }
        instantiated = true
    }

    fun getCallback(): Callback? = callback

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun setWindowGravity(gravity: Int) {
        windowGravity = gravity
    }

    // MD5 of the expected signing certificate, provided by the native library
    external fun getMd5(): String

    /**
     * Registered by onSdkReady; it only shows splash ads while an activity is in the foreground
     * and cancels the loading sequence when an activity is destroyed.
     */
    private class LifecycleListener(val helper: FranHelper, val job: Deferred<Unit>) : Application.ActivityLifecycleCallbacks {

        override fun onActivityPaused(activity: Activity) {
            Logger.logCaller()
            helper.splashAd?.setShouldShow(false)

        }

        override fun onActivityResumed(activity: Activity) {
            Logger.logCaller()
            helper.splashAd?.setShouldShow(true)

        }

        /**
         * Cancelling stops any delay still pending in the load sequence, so the later ad formats
         * are never requested.
         */
        override fun onActivityDestroyed(activity: Activity) {
            job.cancel()
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            Logger.logCaller()

        }

        override fun onActivityStarted(activity: Activity) {
            Logger.logCaller()

        }

        override fun onActivityStopped(activity: Activity) {
            Logger.logCaller()

        }

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            Logger.logCaller()

        }
    }

    /**
     * Kotlin initializes this object on first access, so the helper is built on the first
     * getInstance call.
     */
    private object InstanceHolder {
        var instance: FranHelper = FranHelper()
    }

    /**
     * Firebase analytics is set up before the certificate check, so it exists even when the
     * activity is then finished.
     */
    fun initAds(activity: Activity,jsonObject: JSONObject,shouldFirebase : Boolean=true){
        if (shouldFirebase) {
            analytics = Firebase.analytics
        }

        // Close the app when the signing certificate doesn't match
        if (getMd5() != getSignatureHash(activity, "MD5")) {
            activity.finish()
            return
        }

        // Returning here skips billing setup and SDK start-up, so for ad-free users no ad objects
        // are ever created.
        adFree = Prefs.getInstance().isAdFree(activity)
        if (adFree) {
            return
        }

        purchaseHelper.init(activity)

        AppLovinSdk.getInstance(activity).mediationProvider = "max"

        // Consent is sent as not given, the user as not age-restricted, and do-not-sell as set,
        // for every user.
        AppLovinPrivacySettings.setHasUserConsent(false, activity)
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, activity)
        AppLovinPrivacySettings.setDoNotSell(true, activity)

        // optString gives an empty string for a missing key, and the later steps test for that
        // emptiness to skip a format.
        val bottomBanner = jsonObject.optString("bannerAdBottom")
        val bottomNative = jsonObject.optString("nativeAdBottom")
        val topNative = jsonObject.optString("nativeAdTop")
        val interstitialAd = jsonObject.optString("interstitialAd")
        val rewardedAd = jsonObject.optString("rewardedAd")
        val splashAd = jsonObject.optString("splashAd")


        // The SDK calls back asynchronously; this helper is passed on as the receiver for the load
        // steps.
        AppLovinSdk.getInstance(activity).initializeSdk { configuration -> onSdkReady(activity,splashAd,this,topNative,bottomNative,bottomBanner,interstitialAd,rewardedAd,configuration)}
    }

    /**
     * Returns true for ad-free users, null when no rewarded ad has been created yet, and otherwise
     * whether it can show, with a toast when it cannot.
     */
    fun checkRewardedReady(activity: Activity): Boolean? {
        if (adFree) {
            return true
        }

        rewardedAd?.let {
            if (!it.canShow()) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "No available Video", Toast.LENGTH_LONG).show()
                }
            }
        }
        return rewardedAd?.canShow()
    }

    private fun createBanner(activity: Activity, adUnitId:String, gravity:Int=Gravity.BOTTOM) : BannerAd{
        Logger.logCaller()
        val ad = BannerAd()
        ad.loadBanner(activity, adUnitId, gravity)
        return ad
    }

    private fun loadInterstitial(activity: Activity, adUnitId: String) {
        Logger.logCaller()
        if (interstitialAd == null) {
            interstitialAd = InterstitialAdController()
        }
        interstitialAd?.loadAd(activity, adUnitId)
    }

    private fun loadRewarded(activity: Activity, adUnitId: String) {
        Logger.logCaller()
        if (rewardedAd == null) {
            rewardedAd = RewardedAd()
        }
        rewardedAd?.loadAd(activity, adUnitId)
    }


    private fun createNativeAd(activity: Activity, adUnitId: String,gravity:Int=Gravity.TOP) : NativeAdController{
        Logger.logCaller()
        val ad = NativeAdController()
        ad.loadNativeAd(activity, adUnitId,gravity)
        return ad
    }


    /**
     * Ad-free users get onStart then onFinish right away, as if they had watched the video.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun showRewarded(activity: Activity) {
        Logger.logCaller()
        if (adFree) {
            callback?.onStart()
            callback?.onFinish()
            return
        }

        // A null result counts as not ready; tryShow then runs only if a rewarded ad object
        // exists.
        val isReady = checkRewardedReady(activity)
        if (isReady ?: false) {
            rewardedAd?.showAd()
        } else {
            rewardedAd?.tryShow(activity)
        }
    }

    /**
     * The default product id is used when the caller names none.
     */
    fun purchaseProduct(activity: Activity, productId:String = "fran_ad_not"){
        purchaseHelper.pay(activity,productId)
    }

    /**
     * Asks the top and bottom ad holders that are not yet ready to attach to the given activity;
     * it does nothing for a finishing or destroyed activity.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun runPendingAds(activity: Activity) {
        Logger.logCaller()
        if (adFree) {
            return
        }

        if (!activity.isDestroyed && !activity.isFinishing) {
            activity.runOnUiThread {
                bottomAd?.run {
                    if (!isReady) {
                        onActivity(activity)
                    }
                }

                topAd?.run {
                    if (!isReady) {
                        onActivity(activity)
                    }
                }
            }
        }
    }


    /**
     * Ad-free users only get onStart. Otherwise, the first call also opens the purchase window if
     * products exist, and each call ends by retrying pending banner and native ads.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun showInterstitial(activity: Activity) {
        Logger.logCaller()
        if (adFree) {
            callback?.onStart()
            return
        }
        Logger.logCaller()
        // The window is built on the UI thread and only when the billing manager reports products;
        // once set, it is never rebuilt.
        if (window == null) {
            Logger.logCaller()
            activity.runOnUiThread {
                if (purchaseHelper.hasProducts()) {
                    window = FranWindow(activity)
                    purchaseHelper.query()
                    window?.addToWindow(activity, windowGravity)
                }
            }
        }

        // Time is kept in whole seconds, to match SHOW_GAP.
        val now = (System.currentTimeMillis() / 1000).toInt()
        Logger.d("lastShowAd $lastShowTime, $showCount , $now")
        if (interstitialAd?.isAdReady() == true) {
            interstitialAd?.showAd()
            lastShowTime = now
            showCount++
        } else {
            // The first miss starts a wait window and asks the controller to try to show.
            if (lastShowTime == 0) {
                interstitialAd?.tryShow(activity)
                lastShowTime = now
            } else {
                // Example: lastShowTime 100 with SHOW_GAP 6 gives a toast at now 104, while at 107
                // (106 < 107) the state resets and onStart runs. More than MAX_ATTEMPTS successful
                // shows also forces the reset.
                if (lastShowTime + SHOW_GAP < now || showCount > MAX_ATTEMPTS) {
                    lastShowTime = 0
                    showCount = 0
                    callback?.onStart()
                } else {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "No available , Try again in 3 seconds", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        runPendingAds(activity)
    }

    /**
     * Timeline after SDK start: splash if set, 2 s, banner or native, 2 s, pending attach,
     * interstitial, 5 s, rewarded.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onSdkReady(
        activity: Activity,
        splashAd: String,
        helper: FranHelper,
        topNative: String,
        bottomNative: String,
        bottomBanner: String,
        interstitialAd: String,
        rewardedAd: String,
        configuration: AppLovinSdkConfiguration
        ) {
        // A finishing activity gets no ads and no lifecycle listener.
        if (!activity.isDestroyed && !activity.isFinishing) {
            // Load the ad formats one after another with pauses in between
            val job = GlobalScope.async {
                if(splashAd.isNotEmpty()) {
                    activity.runOnUiThread {
                        helper.loadSplash(activity,splashAd)
                    }
                    delay(2000)
                }

                activity.runOnUiThread {
                    helper.loadBannerAndNative(topNative,helper,activity,bottomNative,bottomBanner)
                }
                delay(2000)

                // Called from the coroutine; it switches to the UI thread on its own.
                helper.runPendingAds(activity)

                activity.runOnUiThread {
                    helper.loadInterstitialAd(helper, activity, interstitialAd)
                }
                delay(5000)
                activity.runOnUiThread {
                    helper.loadRewardedAd(helper,activity,rewardedAd)
                }
            }
            // Activity.registerActivityLifecycleCallbacks exists only from API 29, so older
            // devices get no splash gating and no cancellation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.registerActivityLifecycleCallbacks(FranHelper.LifecycleListener(helper,job))
            }
        }
    }

    /**
     * Forwards to loadInterstitial on the receiver, which reuses one controller across calls.
     */
    private fun FranHelper.loadInterstitialAd(
            helper: FranHelper,
            activity: Activity,
            interstitialAd: String
        ) = loadInterstitial(activity, interstitialAd)

    private fun FranHelper.loadRewardedAd(
        helper: FranHelper,
        activity: Activity,
        rewardedAd: String
        ) = loadRewarded(activity, rewardedAd)

    /**
     * Top native loads only when its id is present. The bottom slot uses the native unit when
     * given, and otherwise a banner with the banner id.
     */
    private fun FranHelper.loadBannerAndNative(
            topNative: String,
            helper: FranHelper,
            activity: Activity,
            bottomNative: String,
            bottomBanner: String
        ) {
        if (!TextUtils.isEmpty(topNative)) {
            topAd = createNativeAd(activity, topNative)
        }
        bottomAd = if (TextUtils.isEmpty(bottomNative)) {
            createBanner(activity, bottomBanner, Gravity.BOTTOM)
        } else {
            createNativeAd(activity, bottomNative, Gravity.BOTTOM)
        }
    }

    /**
     * Each call replaces the previous splash ad object.
     */
    private fun FranHelper.loadSplash(activity: Activity, splashAd: String) {
        this.splashAd = AppOpenAd()
        this.splashAd?.loadAd(activity, splashAd)
    }

    companion object {
        /**
         * One BillingManager is shared by every caller.
         */
        val purchaseHelper = BillingManager()
        const val MAX_ATTEMPTS = 3
        private var instantiated = false

        @JvmStatic
        fun getInstance(): FranHelper {
            return InstanceHolder.instance
        }

        /**
         * Hashes each signing certificate with the named algorithm and returns the lowercase hex
         * of the last one. It returns "error!" when there are no signatures or the algorithm is
         * missing.
         */
        private fun getSignatureHash(context: Context, type: String): String {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            var result = "error!"
            for (signature in packageInfo.signatures) {
                val messageDigest = signature.toByteArray()
                try {
                    val md : MessageDigest = MessageDigest.getInstance(type)
                    result = md.digest(messageDigest).let { it ->
                        val hexString = StringBuilder()
                        for (aMessageDigest in it) {
                            // Setting bit 8 makes every byte three hex digits, so substring(1, 3)
                            // keeps two with a leading zero: byte 0x0A gives "10a", then "0a".
                            val h = Integer.toHexString((aMessageDigest.toInt() and 0xFF) or 0x100)
                            hexString.append(h.substring(1, 3))
                        }
                        hexString.toString()
                    }
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                }
            }

            return result
        }

        /**
         * Seconds of the last shown or attempted interstitial; 0 means no wait window is open.
         */
        private var lastShowTime = 0
        const val SHOW_GAP = 6
        private var showCount = 0

        /**
         * Runs when the class is initialized, so the native library is loaded before getMd5 can be
         * called.
         */
        init {
            System.loadLibrary("fran-max")
        }
    }


}
