/*
 * Loads an AppLovin MAX app-open ad and shows it from its own load callback as soon as it loads,
 * but only while showing is still allowed and the activity is alive. loadAd must run first,
 * because it sets the lateinit fields that onAdLoaded reads. The failure, display and hide
 * callbacks do nothing, so a failed load is not retried.
 */
package ads

import android.app.Activity
import android.os.Handler
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd

class AppOpenAd : MaxAdListener {
    private lateinit var appOpenAd: MaxAppOpenAd
    private lateinit var activity: Activity
    private var shouldShow = true
    private var delayElapsed = false

    fun loadAd(
        activity: Activity,
        adUnitId: String
    ) {

        this.activity = activity
        appOpenAd = MaxAppOpenAd(adUnitId, activity)
        appOpenAd.setListener(this)
        appOpenAd.loadAd()
        // After 3 seconds a late-loading ad is no longer shown.
        Handler().postDelayed({
            delayElapsed = true
            setShouldShow(false)
        }, 3000)

    }

    /**
     * Calls made before the timer fires are ignored; afterwards callers can turn showing back on
     * or off.
     */
    fun setShouldShow(shouldShow: Boolean) {
        if (delayElapsed) this.shouldShow = shouldShow
    }

    override fun onAdLoaded(ad: MaxAd) {
        if (shouldShow) {
            if (appOpenAd.isReady) {
                if(!activity.isFinishing)
                    if(!activity.isDestroyed) appOpenAd.showAd()
            }
        }
    }

    override fun onAdDisplayed(ad: MaxAd) {
    }

    override fun onAdHidden(ad: MaxAd) {

    }

    override fun onAdClicked(ad: MaxAd) {   }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {

    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

    }
}
