/*
 * Adds a FrameLayout to the activity's content root and fills it with AppLovin MAX native ads,
 * replacing the ad 15 to 34 seconds after each load while the activity lives. In portrait the
 * container is a full-width strip 60 dp tall. In landscape it is a 60 dp wide, full-height side
 * column whose ads render into a view built from fran_native_view. Through ActivityCallback,
 * onActivity requests another load and isReady reports adLoaded. loadNativeAd must run first,
 * since it creates the lateinit loader and container.
 */
package ads

import android.app.Activity
import android.content.res.Configuration
import android.os.Handler
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.analytics.Logger
import app.lifecycle.ActivityCallback
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinSdkUtils
import com.dorsaren.max.R
import java.util.concurrent.TimeUnit

class NativeAdController : MaxNativeAdListener(), MaxAdRevenueListener , ActivityCallback{
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    private var loadedAd: MaxAd? = null
    lateinit var container: FrameLayout
    /**
     * Non-null only in landscape, where it is reused to render every loaded ad.
     */
    private var adView: MaxNativeAdView? = null
    /**
     * A load failure clears this flag, and a successful load sets it again.
     */
    private var adLoaded = false
    override fun onAdRevenuePaid(ad: MaxAd?) {
    }
    override fun onActivity(activity: Activity) {
        Logger.logCaller()

        nativeAdLoader.loadAd()
    }

    override fun isReady() =
         adLoaded

    fun loadNativeAd(activity: Activity , adUnitId : String , gravity:Int = Gravity.TOP) {
        Logger.logCaller()
        // Converts 60 dp to pixels, e.g. 120 px at density 2. This is the height in portrait and
        // the width in landscape.
        val h = AppLovinSdkUtils.dpToPx(activity, 60)
        container = FrameLayout(activity)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h)
        val isLandscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        if (isLandscape){
            // In landscape the ad is rendered into its own view and placed as a side column
            val binder = MaxNativeAdViewBinder.Builder(R.layout.fran_native_view)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setStarRatingContentViewGroupId(R.id.star_rating_view)
                .setAdvertiserTextViewId(R.id.advertiser_textView)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setCallToActionButtonId(R.id.cta_button)
                .build()
            adView = MaxNativeAdView(binder, activity)
            // Gravity.TOP maps to START, and any other value, such as Gravity.BOTTOM, maps to END.
            val gravityValue = if (gravity == Gravity.TOP) Gravity.START else Gravity.END
            params.apply {
                width = h
                height = FrameLayout.LayoutParams.MATCH_PARENT
                this.gravity = gravityValue or Gravity.CENTER_HORIZONTAL
            }
        }else{
            params.gravity = gravity or Gravity.CENTER_HORIZONTAL
        }
        container.layoutParams = params
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        root.addView(container)
        nativeAdLoader = MaxNativeAdLoader(adUnitId, activity)
        nativeAdLoader.setNativeAdListener(this)
        nativeAdLoader.loadAd()
        adLoaded = true
    }



    override fun onNativeAdClicked(ad: MaxAd) {
        Logger.logCaller()

    }
    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        Logger.logCaller()
        adLoaded = false
    }
    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
        Logger.logCaller()
        // The previous ad is released before its view is removed and replaced.
        loadedAd?.let {
            nativeAdLoader.destroy(it) // Destroy ad if available
        }

        container.removeAllViews()
        loadedAd = ad

        // apply returns adView, so the loader-provided view is added only when no landscape view
        // exists.
        adView?.apply {
            nativeAdLoader.render(this, ad)
            container.addView(this)
        } ?: container.addView(nativeAdView)

        adLoaded = true

        // Math.random() lies in [0, 1), so after truncation this is 15 to 34 seconds; 0.5 gives
        // 25.
        val reloadTime = (Math.random() * 20 + 15).toLong()
        Handler().postDelayed({ reloadAd() }, TimeUnit.SECONDS.toMillis(reloadTime))
    }
    private fun reloadAd() {
        // The reload loop ends with the activity that holds the container.
        val activity = container.context as Activity
        if (activity.isFinishing || activity.isDestroyed) return
        nativeAdLoader.loadAd()
    }
}
