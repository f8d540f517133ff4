/*
 * Shared Robolectric helpers. They build live activities, run the main looper, poll for work done
 * on real threads, and reach FranHelper's private state by reflection. resetHelper has to run
 * before each test, because the singleton's fields and its static show counters outlive a single
 * test in the same sandbox. callHelper and sdkReady find private FranHelper methods by name and
 * argument count alone, so renaming a method or changing its arity makes them throw at run time.
 */
package com.dorsaren.max

import android.app.Activity
import android.content.Context
import android.content.pm.Signature
import android.os.Looper
import com.applovin.sdk.AppLovinSdkConfiguration
import lifecycle.Callback
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import kotlin.math.roundToInt

/** What every installed app has; the app's own check still refuses it. */
fun giveSigningCertificate() {
    val context = RuntimeEnvironment.getApplication()
    // Writes straight into the package info Robolectric keeps for the app, so later
    // package-manager lookups for this package report this signature.
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
        arrayOf(Signature(byteArrayOf(1, 2, 3, 4)))
}

/**
 * setup() takes the activity through create, start and resume and makes it visible. Tests then
 * pause, stop and destroy it themselves through the controller.
 */
fun liveActivity(): ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()

/**
 * Pixels for a dp value: at density 2.0, dp(context, 50) is 100. roundToInt rounds halves up, so
 * 1.5 × 25 = 37.5 gives 38.
 */
fun dp(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density).roundToInt()

/**
 * idleFor runs every main-looper task due within the duration and moves the clock forward. With
 * the default zero it only runs what is already due.
 */
fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Runs the main looper until [condition] holds; coroutines of the code run on real threads. */
fun waitUntil(condition: () -> Boolean) {
    // Gives up after 10 s of wall time by throwing IllegalStateException("timed out"). The 20 ms
    // sleep between polls gives the real threads time to move on.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }

/**
 * Looks only at fields declared on the object's own class, not inherited ones; an unknown name
 * throws NoSuchFieldException.
 */
fun field(target: Any, name: String): Any? =
    target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

fun setField(target: Any, name: String, value: Any?) {
    target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
}

/** Calls a private member of FranHelper, the code that runs once the signing check has passed. */
fun callHelper(name: String, vararg args: Any): Any? {
    // The first declared method whose name and parameter count match wins, and argument types are
    // not compared. If none matches, first throws NoSuchElementException.
    val method = FranHelper::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
    // Any exception thrown by the method arrives wrapped in InvocationTargetException.
    return method.apply { isAccessible = true }.invoke(FranHelper.getInstance(), *args)
}

/** FranHelper is one instance per sandbox: each test starts from no ads, no window, not ad-free. */
fun resetHelper(): FranHelper {
    val helper = FranHelper.getInstance()
    for (name in listOf("callback", "window", "splashAd", "bottomAd", "topAd", "rewardedAd", "interstitialAd", "analytics")) {
        setField(helper, name, null)
    }
    helper.adFree = false
    // Puts the purchase window back in slot 1, since PurchaseJobsTest moves it to other slots.
    helper.setWindowGravity(1)
    setShowCounters(lastShowTime = 0, showCount = 0)
    (field(FranHelper.purchaseHelper, "productDetailsMap") as MutableMap<*, *>).clear()
    return helper
}

/**
 * The counters are static, so getInt and setInt take null as the receiver.
 */
private fun counter(name: String) = FranHelper::class.java.getDeclaredField(name).apply { isAccessible = true }

/**
 * Returns the pair (lastShowTime, showCount).
 */
fun showCounters() = counter("lastShowTime").getInt(null) to counter("showCount").getInt(null)

fun setShowCounters(lastShowTime: Int, showCount: Int) {
    counter("lastShowTime").setInt(null, lastShowTime)
    counter("showCount").setInt(null, showCount)
}

/** onSdkReady with the ids initAds reads from [ids]. */
fun sdkReady(activity: Activity, ids: JSONObject) {
    // Absent keys reach onSdkReady as empty strings from optString. The helper itself goes in as
    // the fourth argument, and a fresh AppLovinSdkConfiguration goes last.
    val helper = FranHelper.getInstance()
    callHelper(
        "onSdkReady", activity, ids.optString("splashAd"), helper, ids.optString("nativeAdTop"),
        ids.optString("nativeAdBottom"), ids.optString("bannerAdBottom"), ids.optString("interstitialAd"),
        ids.optString("rewardedAd"), AppLovinSdkConfiguration()
    )
}

/** Records the Callback calls in order. */
class RecordingCallback : Callback {
    /**
     * Public and mutable so that a test can clear it between steps.
     */
    val calls = mutableListOf<String>()

    override fun onStart() { calls += "onStart" }
    override fun onFinish() { calls += "onFinish" }
    override fun onShown() { calls += "onShown" }
    override fun onHidden() { calls += "onHidden" }
    override fun onDisplayed() { calls += "onDisplayed" }
    override fun onRewardCompleted() { calls += "onRewardCompleted" }
}
