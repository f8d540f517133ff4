/*
 * Robolectric tests of FranHelper's ad flow and the ad slot classes. They cover the order in which
 * slots are set up, the interstitial and rewarded show paths with their wait dialogs and toasts,
 * load retry back-off, banner and native placement, app-open timing and analytics logging. Every
 * test starts from resetHelper, which clears the singleton's fields and static show counters, and
 * a RecordingCallback records the callback calls in order. Private fields are read and written by
 * name through reflection, so renaming one in FranHelper or an ad class breaks these tests. Work
 * done on coroutines is awaited with waitUntil, and main-looper time is advanced with idle.
 */
package ads

import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.dorsaren.max.FranHelper
import com.dorsaren.max.R
import com.dorsaren.max.RecordingCallback
import com.dorsaren.max.callHelper
import com.dorsaren.max.dp
import com.dorsaren.max.field
import com.dorsaren.max.giveSigningCertificate
import com.dorsaren.max.idle
import com.dorsaren.max.liveActivity
import com.dorsaren.max.resetHelper
import com.dorsaren.max.sdkReady
import com.dorsaren.max.setField
import com.dorsaren.max.setShowCounters
import com.dorsaren.max.showCounters
import com.dorsaren.max.waitUntil
import com.dorsaren.solo.leveling.MainWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    /**
     * Reset in setUp because FranHelper.getInstance hands every test in the sandbox the same
     * object.
     */
    private lateinit var helper: FranHelper
    private val callback = RecordingCallback()

    @Before
    fun setUp() {
        helper = resetHelper()
        helper.setCallback(callback)
    }

    /**
     * Runs the tasks that are already due, then measures how far away the next scheduled
     * main-looper task is; retry and refresh delays are read this way.
     */
    private fun millisToNextTask(): Long {
        idle()
        return shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
    }

    /**
     * With the default AdIdsJson, both the top and bottom slots become NativeAdController. The
     * interstitial slot appears only after the bottom slot, and the rewarded slot only after the
     * interstitial. Each assertNull checks that the next slot does not exist yet.
     */
    @Test
    fun adSetupLoadsEachSlotInTurn() {
        val controller = liveActivity()
        sdkReady(controller.get(), MainWebView.AdIdsJson())
        // The slots are created on real threads, so polling is needed instead of one idle.
        waitUntil { field(helper, "bottomAd") != null }
        assertTrue(field(helper, "topAd") is NativeAdController)
        assertTrue(field(helper, "bottomAd") is NativeAdController)
        assertNull(field(helper, "interstitialAd"))
        waitUntil { field(helper, "interstitialAd") != null }
        assertNull(field(helper, "rewardedAd"))
        waitUntil { field(helper, "rewardedAd") != null }
        assertNull(field(helper, "splashAd"))
        controller.pause().stop().destroy()
    }

    /**
     * With these ids the splash slot is created before the bottom slot, the bottom slot is a
     * BannerAd, and with no nativeAdTop id the top slot stays null.
     */
    @Test
    fun appOpenAdComesFirstAndTheActivityLifecycleSteersTheSequence() {
        val controller = liveActivity()
        sdkReady(controller.get(), JSONObject().put("splashAd", "open").put("bannerAdBottom", "banner").put("interstitialAd", "inter"))
        waitUntil { field(helper, "splashAd") != null }
        assertNull(field(helper, "bottomAd"))
        waitUntil { field(helper, "bottomAd") != null }
        assertTrue(field(helper, "bottomAd") is BannerAd)
        assertNull(field(helper, "topAd"))

        val splash = field(helper, "splashAd")!!
        // After three virtual seconds, a resume sets the splash's shouldShow and the following
        // pause clears it.
        idle(Duration.ofSeconds(3))
        controller.pause().resume()
        assertEquals(true, field(splash, "shouldShow"))
        controller.pause()
        assertEquals(false, field(splash, "shouldShow"))

        controller.stop().destroy()
        // The setup sequence runs on real threads, so real time has to pass. The assert then shows
        // that a destroyed activity stops the sequence before the interstitial slot is created.
        Thread.sleep(3000)
        idle()
        assertNull(field(helper, "interstitialAd"))
    }

    /**
     * A loaded interstitial is shown at once: onShown then onHidden. The static showCount becomes
     * 1, and the slot is loaded again, so it is ready afterwards.
     */
    @Test
    fun readyInterstitialIsShownCountedAndReloaded() {
        val activity = liveActivity().get()
        callHelper("loadInterstitial", activity, "inter")
        idle()
        helper.showInterstitial(activity)
        idle()
        assertEquals(listOf("onShown", "onHidden"), callback.calls)
        assertEquals(1, showCounters().second)
        assertTrue((field(helper, "interstitialAd") as InterstitialAdController).isAdReady())
    }

    /**
     * There is no idle() after the load, so the ad is not ready when the show is asked for. A
     * dialog and the 3-second toast appear, the callback stays silent, and the ad is shown once
     * its load lands inside the wait, closing the dialog.
     */
    @Test
    fun firstMissWaitsThreeSecondsForTheInterstitial() {
        val activity = liveActivity().get()
        callHelper("loadInterstitial", activity, "inter")
        helper.showInterstitial(activity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitUntil { ShadowToast.getTextOfLatestToast() == "No available , Try again in 3 seconds" }
        assertTrue(callback.calls.isEmpty())
        waitUntil { callback.calls.size == 2 }
        assertEquals(listOf("onShown", "onHidden"), callback.calls)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * The empty id keeps the interstitial from ever being ready. Each miss resets the counters,
     * asks for a show and returns what the callback heard.
     */
    @Test
    fun laterMissesToastUntilTheGapOrTheShowsRunOut() {
        val activity = liveActivity().get()
        callHelper("loadInterstitial", activity, "")
        idle()
        // Seconds since the epoch as an Int, the unit the lastShowTime counter is set in.
        val now = (System.currentTimeMillis() / 1000).toInt()
        fun miss(lastShowTime: Int, showCount: Int): List<String> {
            callback.calls.clear()
            setShowCounters(lastShowTime, showCount)
            helper.showInterstitial(activity)
            idle()
            return callback.calls
        }
        // The last show was one second inside SHOW_GAP and the count is at MAX_ATTEMPTS. This only
        // toasts and reports nothing.
        assertEquals(emptyList<String>(), miss(now - FranHelper.SHOW_GAP + 1, FranHelper.MAX_ATTEMPTS))
        assertEquals("No available , Try again in 3 seconds", ShadowToast.getTextOfLatestToast())
        // With the gap over, the miss reports onStart at once and both counters go back to 0.
        assertEquals(listOf("onStart"), miss(now - FranHelper.SHOW_GAP - 1, 0))
        assertEquals(0 to 0, showCounters())
        // A count above MAX_ATTEMPTS also gives onStart and a reset, even when the last show was
        // this very second.
        assertEquals(listOf("onStart"), miss(now, FranHelper.MAX_ATTEMPTS + 1))
        assertEquals(0 to 0, showCounters())

        helper.adFree = true
        // When adFree, the request reports onStart without opening any wait dialog.
        assertEquals(listOf("onStart"), miss(0, 0))
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** A load that keeps failing retries after 2^min(6, n) s; a load resets n. */
    private fun assertBackOff(load: () -> Unit, loaded: (MaxAd) -> Unit, failed: (String, MaxError) -> Unit) {
        // load() must leave the ad failing, so that each idle fires a retry, which fails and
        // schedules the next one.
        load()
        for (attempt in 1..7) {
            val wait = millisToNextTask()
            // Worked waits: attempt 1 is 2000 ms, 2 is 4000, 3 is 8000, and so on to 64000 ms at
            // attempt 6. Attempt 7 stays at 64000 because the shift is capped at 6.
            assertEquals(1000L shl min(6, attempt), wait)
            idle(Duration.ofMillis(wait))
        }
        // A successful load followed by a failure starts over at the first step: 1000 shl 1 = 2000
        // ms.
        loaded(MaxAd(""))
        failed("", MaxError(204, "No fill"))
        assertEquals(2000L, millisToNextTask())
    }

    @Test
    fun failedInterstitialLoadsBackOff() {
        val interstitial = InterstitialAdController()
        assertBackOff({ interstitial.loadAd(liveActivity().get(), "") }, interstitial::onAdLoaded, interstitial::onAdLoadFailed)
    }

    @Test
    fun failedRewardedLoadsBackOff() {
        val rewarded = RewardedAd()
        assertBackOff({ rewarded.loadAd(liveActivity().get(), "") }, rewarded::onAdLoaded, rewarded::onAdLoadFailed)
    }

    /**
     * Order for a ready rewarded ad: onDisplayed, then onRewardCompleted, then onHidden.
     */
    @Test
    fun readyRewardedAdIsShownAndRewarded() {
        val activity = liveActivity().get()
        callHelper("loadRewarded", activity, "reward")
        idle()
        helper.showRewarded(activity)
        idle()
        assertEquals(listOf("onDisplayed", "onRewardCompleted", "onHidden"), callback.calls)
    }

    @Test
    fun rewardedReadiness() {
        val activity = liveActivity().get()
        // With no rewarded slot at all, the answer is null rather than false.
        assertNull(helper.checkRewardedReady(activity))

        callHelper("loadRewarded", activity, "reward-ready")
        // While the load is still pending, the answer is false and the "No available Video" toast
        // is shown; after idle completes the load, the answer becomes true.
        assertEquals(false, helper.checkRewardedReady(activity))
        assertEquals("No available Video", ShadowToast.getTextOfLatestToast())
        idle()
        assertEquals(true, helper.checkRewardedReady(activity))

        setField(helper, "rewardedAd", null)
        // When adFree, readiness is true even with no slot, and showRewarded reports onStart then
        // onFinish.
        helper.adFree = true
        assertEquals(true, helper.checkRewardedReady(activity))
        helper.showRewarded(activity)
        assertEquals(listOf("onStart", "onFinish"), callback.calls)
    }

    /**
     * Same as the interstitial wait, but with a five-second window and three callback calls once
     * the late rewarded ad shows.
     */
    @Test
    fun rewardedAdNotReadyWaitsFiveSeconds() {
        val activity = liveActivity().get()
        callHelper("loadRewarded", activity, "reward-late")
        helper.showRewarded(activity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitUntil { ShadowToast.getTextOfLatestToast() == "No available , Try again in 5 seconds" }
        assertTrue(callback.calls.isEmpty())
        waitUntil { callback.calls.size == 3 }
        assertEquals(listOf("onDisplayed", "onRewardCompleted", "onHidden"), callback.calls)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * Both wait dialogs are started, then the activity is destroyed. Sleeping 5.5 real seconds
     * outlasts the five-second rewarded wait, and afterwards neither ad may reach the callback.
     */
    @Test
    fun noAdIsShownForAnActivityDestroyedDuringTheWait() {
        val controller = liveActivity()
        val activity = controller.get()
        callHelper("loadInterstitial", activity, "inter")
        callHelper("loadRewarded", activity, "reward-gone")
        helper.showInterstitial(activity)
        helper.showRewarded(activity)
        controller.pause().stop().destroy()
        Thread.sleep(5500)
        idle()
        assertTrue(callback.calls.isEmpty())
    }

    @Test
    fun pendingSlotsAreHandedTheActivity() {
        val activity = liveActivity().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val banner = callHelper("createBanner", activity, "banner", Gravity.BOTTOM) as BannerAd
        val native = callHelper("createNativeAd", activity, "native", Gravity.TOP) as NativeAdController
        setField(helper, "bottomAd", banner)
        setField(helper, "topAd", native)
        // The native slot's load fails before it is handed the activity, yet it still ends up
        // ready.
        native.onNativeAdLoadFailed("native", MaxError(204, "No fill"))
        val views = content.childCount

        helper.runPendingAds(activity)
        // A second call must not add the banner container again: content gains exactly one child.
        helper.runPendingAds(activity)
        idle()
        assertTrue(banner.isReady)
        assertTrue(native.isReady)
        assertEquals(views + 1, content.childCount)
        val container = field(banner, "container") as FrameLayout
        assertEquals(content, container.parent)
        val params = container.layoutParams as FrameLayout.LayoutParams
        // The banner sits bottom-centre at full width, and its ad view is 50 dp high.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, params.gravity)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width)
        assertEquals(dp(activity, 50), container.getChildAt(0).layoutParams.height)
    }

    /**
     * runPendingAds hands nothing over while adFree or while the activity is finishing, so the
     * banner stays not ready in both rounds.
     */
    @Test
    fun noSlotIsHandedAnActivityWhenAdFreeOrFinishing() {
        val activity = liveActivity().get()
        val banner = BannerAd().apply { loadBanner(activity, "banner") }
        setField(helper, "bottomAd", banner)
        helper.adFree = true
        helper.runPendingAds(activity)
        assertFalse(banner.isReady)
        helper.adFree = false
        activity.finish()
        helper.runPendingAds(activity)
        idle()
        assertFalse(banner.isReady)
    }

    @Test
    fun eachNativeLoadReplacesTheLastAndReloads() {
        val controller = liveActivity()
        val activity = controller.get()
        val native = callHelper("createNativeAd", activity, "native", Gravity.TOP) as NativeAdController
        // also { idle() } runs the looper before getChildAt(0), so the first ad view has already
        // been added.
        val first = native.container.also { idle() }.getChildAt(0)
        // The next native refresh is scheduled between 15 and 34 seconds ahead.
        assertTrue(millisToNextTask() in 15_000L..34_000L)
        // Handing over the activity again loads a fresh ad. The container keeps one child, a new
        // view, and the old native ad is destroyed, which shows in the loader's log.
        native.onActivity(activity)
        idle()
        assertEquals(1, native.container.childCount)
        assertNotSame(first, native.container.getChildAt(0))
        assertTrue(ShadowLog.getLogsForTag("MaxNativeAdLoader").any { it.msg == "destroy native" })

        val second = native.container.getChildAt(0)
        // After 35 s the scheduled refresh has swapped in another view. Once the activity is
        // destroyed, a further 35 s leaves the last view in place.
        idle(Duration.ofSeconds(35))
        val last = native.container.getChildAt(0)
        assertNotSame(second, last)
        controller.pause().stop().destroy()
        idle(Duration.ofSeconds(35))
        assertSame(last, native.container.getChildAt(0))
    }

    @Test
    fun landscapeSlots() {
        // In landscape the banner container wraps its content, and the native slot becomes a 60 dp
        // wide, full-height column at the END edge that holds a cta_button.
        RuntimeEnvironment.setQualifiers("+land")
        val activity = liveActivity().get()
        val banner = BannerAd().apply { loadBanner(activity, "banner") }
        val bannerParams = (field(banner, "container") as FrameLayout).layoutParams
        assertEquals(FrameLayout.LayoutParams.WRAP_CONTENT, bannerParams.width)

        val native = callHelper("createNativeAd", activity, "native", Gravity.BOTTOM) as NativeAdController
        idle()
        val params = native.container.layoutParams as FrameLayout.LayoutParams
        assertEquals(dp(activity, 60), params.width)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.height)
        assertEquals(Gravity.END, params.gravity and Gravity.END)
        assertNotNull(native.container.getChildAt(0).findViewById(R.id.cta_button))
    }

    /**
     * The test takes an SDK ad that is no longer ready as one that was shown. Loaded within the
     * first three seconds, the ad is shown even though shouldShow(false) follows.
     */
    @Test
    fun appOpenAdLoadedWithinThreeSecondsIsShown() {
        val activity = liveActivity().get()
        val ad = AppOpenAd()
        ad.loadAd(activity, "open")
        ad.setShouldShow(false)
        idle()
        assertFalse((field(ad, "appOpenAd") as MaxAppOpenAd).isReady)
    }

    @Test
    fun appOpenAdLoadedLaterWaitsUntilAllowed() {
        val controller = liveActivity()
        val ad = AppOpenAd()
        ad.loadAd(controller.get(), "open")
        val sdkAd = field(ad, "appOpenAd") as MaxAppOpenAd
        // Once three seconds have passed, a load made without setShouldShow(true) stays ready, so
        // it is held back.
        idle(Duration.ofSeconds(3))
        sdkAd.loadAd()
        idle()
        assertTrue(sdkAd.isReady)

        // With shouldShow true, the next load is used up.
        ad.setShouldShow(true)
        sdkAd.loadAd()
        idle()
        assertFalse(sdkAd.isReady)

        // After the activity finishes, loads are held again.
        controller.get().finish()
        sdkAd.loadAd()
        idle()
        assertTrue(sdkAd.isReady)
    }

    /**
     * Only the third initAds argument differs between the two rounds. When false, no
     * FirebaseAnalytics log lines appear. When true, each loaded interstitial and rewarded ad logs
     * an event named ad_interstitial or ad_reward that carries adUnitId and result=onAdLoaded.
     */
    @Test
    fun adEventsGoToAnalyticsOnlyWhenAsked() {
        giveSigningCertificate()
        val activity = liveActivity().get()
        fun loadAds(id: String): List<String> {
            // Clearing the log first means each round sees only its own events.
            ShadowLog.reset()
            InterstitialAdController().loadAd(activity, id)
            RewardedAd().loadAd(activity, id)
            idle()
            return ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        }
        helper.initAds(liveActivity().get(), MainWebView.AdIdsJson(), false)
        assertEquals(emptyList<String>(), loadAds("quiet"))

        helper.initAds(liveActivity().get(), MainWebView.AdIdsJson(), true)
        val events = loadAds("counted")
        for (name in listOf("ad_interstitial", "ad_reward")) {
            assertTrue(events.toString(), events.any { it.startsWith(name) && "adUnitId=counted" in it && "result=onAdLoaded" in it })
        }
    }
}
