/*
 * Robolectric tests of the MainWebView activity. They check how the page is loaded and the WebView
 * is set up, how the franGame JavaScript bridge dispatches methods, and how ad callbacks reach the
 * page as fran_callback scripts. startGame resets FranHelper and installs a signing certificate
 * before building the activity, so each test sees fresh helper state. Page events are checked as
 * the last JavaScript the shadow WebView evaluated.
 */
package com.dorsaren.solo.leveling

import android.webkit.WebResourceRequest
import com.dorsaren.max.FranHelper
import com.dorsaren.max.giveSigningCertificate
import com.dorsaren.max.idle
import com.dorsaren.max.logged
import com.dorsaren.max.resetHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainWebViewTest {

    private fun startGame(): MainWebView {
        resetHelper()
        giveSigningCertificate()
        return Robolectric.buildActivity(MainWebView::class.java).setup().get()
    }

    private fun ShadowWebView.lastEvent(): String {
        // Runs the looper first so that a posted script has been evaluated. Only the latest script
        // is kept, so each check must come straight after its own call.
        idle()
        return lastEvaluatedJavascript
    }

    /**
     * The exact script expected. For example, event("score", "{\"points\":3}") gives fran_callback
     * with '{"eventName":"score","data":{"points":3}}', and data defaults to {}.
     */
    private fun event(name: String, data: String = "{}") =
        "javascript:fran_callback('{\"eventName\":\"$name\",\"data\":$data}')"

    /** The start: the host installs the app with a signing certificate and launches the game screen. */
    @Test
    fun start() {
        val activity = startGame()
        val webView = shadowOf(activity.mWebView)
        // The println lines only help with diagnosis; the asserts below do the checking.
        println("page: " + webView.lastLoadedUrl)
        println("bridge franGame: " + webView.getJavascriptInterface("franGame"))
        println("user agent: " + activity.mWebView.settings.userAgentString)
        println("finishing (signing check): " + activity.isFinishing)
        assertEquals("file:///android_asset/index.html", webView.lastLoadedUrl)
        assertNotNull(webView.getJavascriptInterface("franGame"))
        assertEquals("Fran_H5_Android", activity.mWebView.settings.userAgentString)
        assertTrue(activity.mWebView.settings.javaScriptEnabled)
        // The activity is already finishing because the signing check refuses the test
        // certificate.
        assertTrue(activity.isFinishing)
        // The typed null selects the WebResourceRequest overload; every URL load is overridden,
        // even with no request.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(activity.mWebView, null as WebResourceRequest?))
        val page = activity.assets.open("index.html").bufferedReader().readText()
        for (name in listOf("init", "showBannerAd", "showPopUpAd", "showRewardAd", "openURL", "canShowReward", "fran_callback")) {
            assertTrue(name, name in page)
        }
    }

    @Test
    fun bridgeCallsTheAdLibrary() {
        val activity = startGame()
        val webView = shadowOf(activity.mWebView)
        val bridge = webView.getJavascriptInterface("franGame") as MainWebView.JsBridge
        fun call(method: String) = bridge.callFromJS(JSONObject().put("method", method).put("data", JSONObject()).toString())

        // callFromJS takes a JSON {method, data} and gives true for every method here, including
        // an unknown one, which is only logged. canShowReward gives null while no rewarded slot
        // exists and the user is not ad-free.
        assertEquals(true, call("init"))
        assertEquals(true, call("openURL"))
        assertNull(call("canShowReward"))
        assertEquals(true, call("showBannerAd"))
        // The text checked has the class.method form that Logger.logCaller writes.
        assertTrue(logged("FranHelper.runPendingAds"))
        assertEquals(true, call("noSuchMethod"))
        assertTrue(logged("callFromJS called non exists function:noSuchMethod"))

        // Once adFree, the popup and reward requests report at once, so afterShowAd and
        // rewardComplete reach the page.
        FranHelper.getInstance().adFree = true
        assertEquals(true, call("canShowReward"))
        assertEquals(true, call("showPopUpAd"))
        assertEquals(event("afterShowAd"), webView.lastEvent())
        assertEquals(true, call("showRewardAd"))
        assertEquals(event("rewardComplete"), webView.lastEvent())
    }

    @Test
    fun adEventsReachThePage() {
        val activity = startGame()
        val webView = shadowOf(activity.mWebView)
        // getCallback()!! fails if the activity registered no callback. The cast below needs it to
        // be an AdCallback.
        val callback = FranHelper.getInstance().getCallback()!!
        val expected = mapOf(
            callback::onShown to "beforeShowAd", callback::onDisplayed to "beforeShowAd",
            callback::onHidden to "afterShowAd", callback::onStart to "afterShowAd",
            callback::onRewardCompleted to "rewardComplete", callback::onFinish to "rewardComplete",
            (callback as ads.AdCallback)::rewardDismissed to "rewardDismissed"
        )
        // Each Callback method, plus rewardDismissed, must produce the page event that AdCallback
        // maps it to.
        for ((call, name) in expected) {
            call()
            assertEquals(event(name), webView.lastEvent())
        }
        // dispatchEvent passes its JSON unchanged as data; JSONObject prints {"points":3} without
        // spaces.
        activity.dispatchEvent("score", JSONObject().put("points", 3))
        assertEquals(event("score", "{\"points\":3}"), webView.lastEvent())
    }
}
