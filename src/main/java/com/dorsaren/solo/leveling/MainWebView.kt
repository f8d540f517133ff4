/*
 * Hosts an H5 game in a full-screen WebView loaded from bundled assets and links it to
 * FranHelper's ads. Page scripts call franGame.callFromJS, which dispatches by method name to
 * FranHelper. Ad lifecycle callbacks flow the other way, as JSON events passed to the page's
 * fran_callback function. onCreate configures the WebView and registers the bridge before loading
 * the page, because a WebView exposes added interfaces only to pages loaded afterwards.
 */
package com.dorsaren.solo.leveling

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import ads.AdCallback
import com.dorsaren.max.FranHelper
import app.analytics.Logger
import org.json.JSONObject

class MainWebView : Activity() {

    /**
     * Assigned only near the end of onCreate; dispatchEvent called earlier throws
     * UninitializedPropertyAccessException, which its catch block logs.
     */
    lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        configureWebView(this, webView)
        FranHelper.getInstance().initAds(this, AdIdsJson(), false)
        // Each callback is forwarded as an event of the same name with empty data, through the
        // local webView, so it does not depend on mWebView being set yet.
        FranHelper.getInstance().setCallback(object : AdCallback {
            override fun beforeShowAd() {
                Logger.logCaller()
                dispatchEventToWebView(webView, "beforeShowAd")
            }

            override fun rewardComplete() {
                Logger.logCaller()
                dispatchEventToWebView(webView, "rewardComplete")
            }

            override fun rewardDismissed() {
                Logger.logCaller()
                dispatchEventToWebView(webView, "rewardDismissed")
            }

            override fun afterShowAd() {
                Logger.logCaller()
                dispatchEventToWebView(webView, "afterShowAd")
            }

        })
        this.mWebView = webView
        webView.loadUrl("file:///android_asset/index.html")
    }

    /**
     * Wraps the name and data as JSON and evaluates fran_callback with it as a single-quoted
     * string, e.g. dispatchEvent("x") evaluates fran_callback('{"eventName":"x","data":{}}').
     */
    fun dispatchEvent(eventName: String, data: JSONObject = JSONObject()) {
        try {
            val json = JSONObject()
            json.put("eventName", eventName)
            json.put("data", data)
            Logger.d("callbackToJS:" + json)
            // post runs the evaluation on the view's thread, since callers such as the JavaScript
            // bridge run off the UI thread.
            mWebView.post({
                mWebView.evaluateJavascript("javascript:fran_callback('" + json + "')", {
                    // The script result is not used
                })
            })
        } catch (e: Exception) {
            Logger.d("callbackToJS failed with exception:" + e.message)
            e.printStackTrace()
        }

    }

    /**
     * Same steps as dispatchEvent, but with the target WebView passed in rather than read from
     * mWebView.
     */
    fun dispatchEventToWebView(webView: WebView, eventName: String, data: JSONObject = JSONObject()) {
        try {
            val json = JSONObject()
            json.put("eventName", eventName)
            json.put("data", data)
            Logger.d("callbackToJS:" + json)
            webView.post({
                webView.evaluateJavascript("javascript:fran_callback('" + json + "')", {
                    // The script result is not used
                })
            })
        } catch (e: Exception) {
            Logger.d("callbackToJS failed with exception:" + e.message)
            e.printStackTrace()
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(activity: Activity, webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            setSupportZoom(false)
            setDomStorageEnabled(true)
            // Uses cached resources whenever they exist, even stale ones, and goes to the network
            // only on a cache miss.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            allowContentAccess = true
            // Replaces the default user agent completely rather than appending to it.
            userAgentString = "Fran_H5_Android"
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
        }
        webView.webViewClient = MainWebViewClient()
        // Page scripts reach JsBridge as window.franGame.
        webView.addJavascriptInterface(JsBridge(activity), "franGame")
    }

    inner class JsBridge(val activity: Activity) {
        @JavascriptInterface
        fun callFromJS(request: String): Boolean? {
            Logger.logCaller()
            val json = JSONObject(request)
            val method = json.optString("method")
            json.optJSONObject("data")
            when {
                "init".equals(method, true) -> {
                    return true
                }
                "showBannerAd".equals(method, true) -> {
                    FranHelper.getInstance().runPendingAds(activity)
                    return true
                }
                "showPopUpAd".equals(method, true) -> {
                    FranHelper.getInstance().showInterstitial(activity)
                    return true
                }
                "showRewardAd".equals(method, true) -> {
                    FranHelper.getInstance().showRewarded(activity)
                    return true
                }
                "openURL".equals(method, true) -> {
                    return true

                }
                "canShowReward".equals(method, true) -> {
                    return FranHelper.getInstance().checkRewardedReady(activity)
                }
                else -> {
                    // Unknown methods are only logged and still fall through to return true.
                    Logger.e("callFromJS called non exists function:" + method)
                }
            }
            return true
        }
    }

    class MainWebViewClient : WebViewClient() {
        // Every navigation request is only logged and then blocked
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            request?.apply {
                Logger.d("shouldOverrideUrlLoading : " + url)
            }
            return true
        }
    }

    /**
     * The companion's init runs once, when MainWebView is first initialized, so the native library
     * is loaded before any instance exists.
     */
    companion object {
        init {
            System.loadLibrary("fran-max")
        }
    }

    /**
     * A fixed map of ad unit ids keyed by ad format, built anew for initAds on each onCreate.
     */
    class AdIdsJson : JSONObject(
        "{" +
                "\"nativeAdTop\":\"YOUR_NATIVE_AD_TOP_UNIT_ID\"," +
                "\"nativeAdBottom\":\"YOUR_NATIVE_AD_BOTTOM_UNIT_ID\"," +
                "\"interstitialAd\":\"YOUR_INTERSTITIAL_AD_UNIT_ID\"," +
                "\"rewardedAd\":\"YOUR_REWARDED_AD_UNIT_ID\"" +
                "}"
    )
}
