/*
 * Stand-in for the AppLovin MAX SDK's ads (not served by a registry here): only the members this
 * project calls. An ad unit id that is blank fails to load; any other loads. A ready ad shows and
 * closes at once. Every answer comes through the listener on the main looper.
 */
package com.applovin.mediation.ads

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.postToMain

internal const val NO_FILL = 204

internal fun load(adUnitId: String, listener: MaxAdListener?, loaded: (MaxAd) -> Unit) = postToMain {
    if (adUnitId.isBlank()) {
        listener?.onAdLoadFailed(adUnitId, MaxError(NO_FILL, "No fill"))
    } else {
        val ad = MaxAd(adUnitId)
        loaded(ad)
        listener?.onAdLoaded(ad)
    }
}

abstract class MaxFullscreenAd(val adUnitId: String) {
    private var loadedAd: MaxAd? = null
    protected var adListener: MaxAdListener? = null

    fun setListener(listener: MaxAdListener) {
        adListener = listener
    }

    val isReady get() = loadedAd != null

    fun loadAd() = load(adUnitId, adListener) { loadedAd = it }

    fun showAd() {
        val ad = loadedAd ?: return
        loadedAd = null
        postToMain {
            adListener?.onAdDisplayed(ad)
            onShowing(ad)
            adListener?.onAdHidden(ad)
        }
    }

    protected open fun onShowing(ad: MaxAd) {}
}

class MaxInterstitialAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId)

class MaxAppOpenAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId)

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId) {
    override fun onShowing(ad: MaxAd) {
        val rewarded = adListener as? MaxRewardedAdListener ?: return
        rewarded.onRewardedVideoStarted(ad)
        rewarded.onRewardedVideoCompleted(ad)
        // The reward here is always labelled "reward" with the amount 1, whereas in the SDK both
        // come from the ad unit's configuration.
        rewarded.onUserRewarded(ad, MaxReward("reward", 1))
    }

    companion object {
        private val instances = mutableMapOf<String, MaxRewardedAd>()

        /** One rewarded ad per ad unit id. */
        @JvmStatic
        fun getInstance(adUnitId: String, context: Context) = instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
    }
}

class MaxAdView(val adUnitId: String, context: Context) : FrameLayout(context) {
    private var listener: MaxAdViewAdListener? = null
    val adFormat: MaxAdFormat = MaxAdFormat.BANNER

    fun setListener(listener: MaxAdViewAdListener) {
        this.listener = listener
    }

    fun loadAd() = load(adUnitId, listener) {}

    // Extra parameters and refreshing only tune the real network's banners; the stand-in has none.
    fun setExtraParameter(key: String, value: String) {}

    fun setLocalExtraParameter(key: String, value: Any) {}

    fun startAutoRefresh() {}

    fun stopAutoRefresh() {}
}
