package com.dorsaren.solo.leveling

import android.content.pm.Signature
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainWebViewTest {

    /** The start: the host installs the app with a signing certificate and launches the game screen. */
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature(byteArrayOf(1, 2, 3, 4)))
        val activity = Robolectric.buildActivity(MainWebView::class.java).setup().get()
        val webView = shadowOf(activity.mWebVIew)
        println("page: " + webView.lastLoadedUrl)
        println("bridge franGame: " + webView.getJavascriptInterface("franGame"))
        println("user agent: " + activity.mWebVIew.settings.userAgentString)
        println("finishing (signing check): " + activity.isFinishing)
        assertEquals("file:///android_asset/index.html", webView.lastLoadedUrl)
        assertNotNull(webView.getJavascriptInterface("franGame"))
        assertTrue(activity.isFinishing)
    }
}
