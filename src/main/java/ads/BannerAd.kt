/*
 * Builds a MAX banner inside a black FrameLayout, and attaches that frame to the activity's
 * content view once onActivity receives an activity. loadBanner must run before onActivity or
 * pause, since it creates the lateinit view and the container; onActivity does nothing while the
 * container is null. Every ad callback only logs its name through the shared eventParams bundle,
 * which also keeps the ad unit id set at load. isReady reports whether the frame is attached, not
 * whether an ad has loaded.
 */
package ads

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.analytics.Logger
import app.lifecycle.ActivityCallback
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.dorsaren.max.FranHelper

class BannerAd : MaxAdViewAdListener, ActivityCallback {
    private lateinit var adView: MaxAdView
    private var container: FrameLayout? = null
    /**
     * Set on the UI thread once the container is added, and never reset.
     */
    private var attached = false
    private val eventParams = Bundle()

    override fun isReady(): Boolean {
        return attached
    }

    fun loadBanner(activity: Activity, adUnitId: String, gravity: Int = Gravity.BOTTOM) {

        eventParams.putString("adUnitId", adUnitId)
        adView = MaxAdView(adUnitId, activity)
        adView.setListener(this)

        val width = ViewGroup.LayoutParams.MATCH_PARENT
        // Fixed 50dp height for the ad view itself; the container wraps it.
        val height = AppLovinSdkUtils.dpToPx(activity, 50)

        adView.layoutParams = FrameLayout.LayoutParams(width, height)

        adView.setExtraParameter("adaptive_banner", "true")

        adView.setLocalExtraParameter("adaptive_banner_width", 400)


        // The adaptive height is queried but not applied to the layout.
        val adaptiveSize = adView.adFormat.getAdaptiveSize(400, activity)
        adaptiveSize.height

        adView.loadAd()
        adView.startAutoRefresh()
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")


        container = FrameLayout(activity)
        container?.let {
            val frame = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // In landscape the frame shrinks to its content width instead of spanning the screen,
            // so the gravity below keeps it centred.
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                frame.width = FrameLayout.LayoutParams.WRAP_CONTENT
            }
            // The caller's vertical gravity, BOTTOM by default, is combined with horizontal
            // centring; for example, Gravity.TOP gives top-centre.
            frame.gravity = gravity or Gravity.CENTER_HORIZONTAL
            it.layoutParams = frame
        }

        container?.addView(adView)

        val backgroundColor = Color.BLACK
        container?.setBackgroundColor(backgroundColor)

    }

    override fun onActivity(activity: Activity) {
        logEvent("showAd")
        Logger.logCaller()

        container?.let {
            activity.runOnUiThread {
                // Adding a view must happen on the UI thread; a second call would add a container
                // that already has a parent, which Android rejects with an exception.
                activity.findViewById<ViewGroup>(android.R.id.content).addView(container)
                attached = true
            }
        }

    }

    /**
     * Overwrites the result key each time, so the bundle carries the latest event plus the unit
     * id, and every event is logged under the same name.
     */
    private fun logEvent(event: String) {
        eventParams.putString("result", event)
        FranHelper.getInstance().analytics?.logEvent("ad_reward", eventParams)
    }

    /**
     * Stops the auto refresh started in loadBanner; nothing in this class restarts it.
     */
    fun pause() {
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        adView.stopAutoRefresh()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        logEvent("onAdLoaded")
        Logger.logCaller()
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        logEvent("onAdLoadFailed")
        Logger.logCaller()
    }

    override fun onAdClicked(ad: MaxAd?) {
        logEvent("onAdClicked")
        Logger.logCaller()
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        logEvent("onAdDisplayed")
        Logger.logCaller()
    }

    override fun onAdHidden(ad: MaxAd?) {
        logEvent("onAdHidden")
        Logger.logCaller()
    }

    override fun onAdExpanded(ad: MaxAd?) {
        logEvent("onAdExpanded")
        Logger.logCaller()
    }

    override fun onAdCollapsed(ad: MaxAd?) {
        logEvent("onAdCollapsed")
        Logger.logCaller()
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        logEvent("onAdDisplayFailed")
        Logger.logCaller()
    }
}
