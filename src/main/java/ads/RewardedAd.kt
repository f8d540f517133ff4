/*
 * Keeps one MAX rewarded ad loaded and shows it on request. It reloads after every hide or display
 * failure and retries failed loads with growing delays. loadAd must be called first, since
 * canShow, showAd and every callback use the lateinit rewardedAd. Each event is logged with the
 * unit id through a shared bundle, and display, hide and video completion are passed on to the
 * callback held by FranHelper, if there is one.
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
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.dorsaren.max.FranHelper
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RewardedAd : MaxRewardedAdListener {
    /**
     * Counts consecutive failed loads and is kept as a Double for the pow call; it is reset to 0
     * on each successful load.
     */
    private var retryAttempt = 0.0
    private lateinit var rewardedAd: MaxRewardedAd
    private val eventParams = Bundle()

    fun canShow(): Boolean {
        logEvent("canShow")
        // Starts a load for later calls; the return value reflects readiness at this moment only.
        if (!rewardedAd.isReady) rewardedAd.loadAd()
        return rewardedAd.isReady
    }

    fun loadAd(activity: Activity, adUnitId: String) {
        eventParams.putString("adUnitId", adUnitId)
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity)
        rewardedAd.setListener(this)
        rewardedAd.loadAd()
    }

    private fun logEvent(event: String) {
        eventParams.putString("result", event)
        FranHelper.getInstance().analytics?.logEvent("ad_reward", eventParams)
    }

    fun showAd() {
        logEvent("showAd")
        Logger.logCaller()
        // Does nothing when no ad is ready, and the caller gets no signal.
        if (rewardedAd.isReady) rewardedAd.showAd()
    }

    /**
     * Blocks input with a spinner for 5 seconds, then tries once. If no ad is ready by then, the
     * dialog closes and nothing is shown.
     * A destroyed activity is left alone: its dialog went with it, and it gets no ad.
     */
    fun tryShow(activity: Activity) {
        val dialog = Dialog(activity)
        dialog.setContentView(ProgressBar(activity))
        dialog.setCancelable(false)
        dialog.show()
        // The coroutine runs off the UI thread, so both UI steps are posted back with
        // runOnUiThread.
        GlobalScope.launch {
            activity.runOnUiThread {
                // This toast appears as soon as the coroutine starts, before the wait, not when
                // the attempt fails.
                val text = "No available , Try again in 5 seconds"
                val duration = Toast.LENGTH_LONG
                val toast = Toast.makeText(activity, text, duration)
                toast.show()
            }
            delay(5000)
            activity.runOnUiThread {
                if (activity.isDestroyed) return@runOnUiThread
                dialog.dismiss()
                showAd()
            }
        }
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        logEvent("onAdLoaded")
        Logger.logCaller()
        retryAttempt = 0.0
    }

    override fun onAdClicked(maxAd: MaxAd) {
        logEvent("onAdClicked")
        Logger.logCaller()
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        logEvent("onAdDisplayed")
        Logger.logCaller()
        FranHelper.getInstance().getCallback()?.onDisplayed()
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        logEvent("onAdLoadFailed")
        Logger.logCaller()
        // Incremented before the delay is computed, so the first failure waits 2 s, the third 8 s,
        // and the seventh and later ones 64 s; attempts never stop.
        retryAttempt++


        // Exponential backoff, capped at 2^6 seconds.
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt)).toLong())

        Handler().postDelayed({ rewardedAd.loadAd() }, delayMillis)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        logEvent("onAdDisplayFailed")
        Logger.logCaller()
        // Retried at once, without backoff, and retryAttempt is left unchanged.
        rewardedAd.loadAd()
    }

    override fun onAdHidden(maxAd: MaxAd) {
        logEvent("onAdHidden")
        Logger.logCaller()
        // Reloads right after each hide so the next showAd has a fresh ad; the callback is told
        // after the reload starts.
        rewardedAd.loadAd()
        FranHelper.getInstance().getCallback()?.onHidden()
    }

    override fun onRewardedVideoStarted(maxAd: MaxAd) {
        logEvent("onRewardedVideoStarted")
        Logger.logCaller()
    }

    override fun onRewardedVideoCompleted(maxAd: MaxAd) {
        logEvent("onRewardedVideoCompleted")
        Logger.logCaller()
        FranHelper.getInstance().getCallback()?.onRewardCompleted()
    }

    /**
     * The reward itself is only logged; only onRewardedVideoCompleted notifies the callback.
     */
    override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
        logEvent("onUserRewarded")
        Logger.logCaller()
    }
}
