/*
 * Stand-in for the AppLovin MAX SDK's native ads (not served by a registry here): only the members
 * this project calls. A blank ad unit id fails to load; any other loads with a view showing the ad
 * unit, answered on the main looper.
 */
package com.applovin.mediation.nativeAds

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.NO_FILL
import com.applovin.sdk.postToMain

class MaxNativeAdViewBinder private constructor(val layoutId: Int, val titleTextViewId: Int) {
    class Builder(private val layoutId: Int) {
        private var titleTextViewId = 0

        fun setTitleTextViewId(id: Int) = apply { titleTextViewId = id }
        /**
         * Only the title id is kept, and these setters ignore their ids, whereas the SDK binds
         * each of those views.
         */
        fun setBodyTextViewId(id: Int) = this
        fun setStarRatingContentViewGroupId(id: Int) = this
        fun setAdvertiserTextViewId(id: Int) = this
        fun setIconImageViewId(id: Int) = this
        fun setMediaContentViewGroupId(id: Int) = this
        fun setCallToActionButtonId(id: Int) = this
        fun build() = MaxNativeAdViewBinder(layoutId, titleTextViewId)
    }
}

class MaxNativeAdView(context: Context) : FrameLayout(context) {
    var titleTextView: TextView? = null
        private set

    constructor(binder: MaxNativeAdViewBinder, context: Context) : this(context) {
        LayoutInflater.from(context).inflate(binder.layoutId, this)
        titleTextView = findViewById(binder.titleTextViewId)
    }
}

class MaxNativeAdLoader(val adUnitId: String, private val context: Context) {
    private var listener: MaxNativeAdListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener) {
        this.listener = listener
    }

    fun loadAd() = postToMain {
        if (adUnitId.isBlank()) {
            listener?.onNativeAdLoadFailed(adUnitId, MaxError(NO_FILL, "No fill"))
        } else {
            val view = MaxNativeAdView(context)
            view.addView(TextView(context).apply { text = adUnitId })
            listener?.onNativeAdLoaded(view, MaxAd(adUnitId))
        }
    }

    fun render(view: MaxNativeAdView, ad: MaxAd): Boolean {
        view.titleTextView?.text = ad.adUnitId
        return true
    }

    /**
     * Destroy here only writes to the log, while the SDK's destroy releases the native ad.
     */
    fun destroy(ad: MaxAd) {
        Log.d("MaxNativeAdLoader", "destroy " + ad.adUnitId)
    }
}
