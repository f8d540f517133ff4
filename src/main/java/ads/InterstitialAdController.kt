/*
 * Loads one AppLovin MAX interstitial, shows it on request and reports each ad event to analytics
 * through one shared Bundle. loadAd must run first because it creates the lateinit ad object that
 * isAdReady, showAd and every listener callback use. The controller is its own listener: after a
 * hide or a display failure it loads the next ad, and after a load failure it retries on a growing
 * delay. tryShow covers the screen with a progress dialog for three seconds, then tries showAd.
 */
package ads

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.widget.ProgressBar
import android.widget.Toast
import app.analytics.Logger
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.dorsaren.max.FranHelper
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InterstitialAdController : MaxAdListener{
    private lateinit var interstitialAd:MaxInterstitialAd
    /**
     * Counts load failures since the last success. It is a Double so it can go straight into pow
     * and min.
     */
    private var retryCount = 0.0
    /**
     * The same bundle is reused for every event. loadAd sets adUnitId, and each logResult call
     * overwrites result.
     */
    private val analyticsParams = Bundle()
    fun loadAd(activity: Activity , adUnitId : String){
        Logger.logCaller()
        analyticsParams.putString("adUnitId", adUnitId)
        interstitialAd = MaxInterstitialAd( adUnitId, activity)
        interstitialAd.setListener(this)
        interstitialAd.loadAd()
    }

    fun isAdReady() = interstitialAd.isReady

    fun logResult(result:String) {
        analyticsParams.putString("result", result)
        // With no analytics instance the event is dropped, but result stays stored in the bundle.
        val analytics = FranHelper.getInstance().analytics ?: return
        analytics.logEvent("ad_interstitial", analyticsParams)
    }
    fun showAd(){
        Logger.logCaller()
        // If no ad has loaded yet, the call does nothing.
        if (interstitialAd.isReady)
        interstitialAd.showAd()
    }

    fun tryShow(activity: Activity) {

        val progressDialog = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            show()
        }

        GlobalScope.launch {
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "No available , Try again in 3 seconds",
                    Toast.LENGTH_LONG
                ).show()
            }
            delay(3000)
            activity.runOnUiThread {
                // A destroyed activity took its dialog with it and gets no ad.
                if (activity.isDestroyed) return@runOnUiThread
                progressDialog.dismiss()
                showAd()
            }
        }
    }
    override fun onAdClicked(maxAd: MaxAd) {
        logResult("onAdClicked")
        Logger.logCaller()


    }
    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        logResult("onAdDisplayFailed")
        Logger.logCaller()
        interstitialAd.loadAd()
    }
    override fun onAdDisplayed(maxAd: MaxAd) {
        logResult("onAdDisplayed")
        Logger.logCaller()
        FranHelper.getInstance().getCallback()?.onShown()


    }
    override fun onAdHidden(maxAd: MaxAd) {
        logResult("onAdHidden")
        Logger.logCaller()
        interstitialAd.loadAd()
        FranHelper.getInstance().getCallback()?.onHidden()


    }
    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        logResult("onAdLoadFailed")
        Logger.logCaller()
        Logger.logCaller()
        // Exponential backoff, capped at 2^6 seconds
        val reloadTime = 2.0.pow(min(6.0, (++retryCount))).toLong()
        Handler().postDelayed({ reloadAd() }, TimeUnit.SECONDS.toMillis(reloadTime))
    }
    private fun reloadAd() {
        interstitialAd.loadAd()
    }
    override fun onAdLoaded(maxAd: MaxAd) {
        Logger.logCaller()
        logResult("onAdLoaded")

        // Resetting here makes the next failure start again at a 2-second wait.
        retryCount = 0.0
    }
}
