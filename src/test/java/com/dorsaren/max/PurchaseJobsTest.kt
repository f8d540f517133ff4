/*
 * Robolectric tests of the remove-ads purchase path through FranHelper and its purchaseHelper.
 * With the billing client these tests run against, every product is listed, nothing is owned and
 * every flow ends with USER_CANCELED unless a test adds a purchase. setUp resets FranHelper,
 * initialises billing with a live activity and waits until products are listed, so each test
 * starts with product details present. Results are seen through log lines, toasts, the saved Prefs
 * flag and adFree, because the billing work finishes asynchronously.
 */
package com.dorsaren.max

import android.app.Activity
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import app.analytics.Prefs
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    /**
     * The same purchaseHelper object serves every test; resetHelper clears its product map.
     */
    private val billing = FranHelper.purchaseHelper
    private lateinit var helper: FranHelper
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        helper = resetHelper()
        activity = liveActivity().get()
        billing.init(activity)
        waitUntil { billing.hasProducts() }
    }

    /** Only a test's own call gives the user a purchase. */
    private fun own(state: Int, acknowledged: Boolean) =
        Purchase(listOf("fran_ad_not"), "token", state, acknowledged).also { billing.billingClient!!.purchases += it }

    /**
     * Waits for the toString of a PurchasesResult to be logged, then clears the log so the next
     * wait cannot match an old line.
     */
    private fun waitForQuery() {
        waitUntil { logged("PurchasesResult(") }
        ShadowLog.reset()
    }

    /**
     * Response code 1 is USER_CANCELED: the flow ended with nothing bought.
     */
    private val flowEndedUnbought get() = logged("billingResult.responseCode: 1")

    private fun purchaseWindow(slot: Int): FranWindow {
        // The two interstitial requests must attach exactly one FranWindow to the activity's
        // window manager, or single() throws.
        helper.setWindowGravity(slot)
        helper.showInterstitial(activity)
        helper.showInterstitial(activity)
        val views = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
        return views.filterIsInstance<FranWindow>().single()
    }

    @Test
    fun removeAdsPurchaseLaunchesTheFlowAndBuysNothing() {
        // With nothing owned, the flow ends unbought and the follow-up purchase query runs.
        // Neither adFree nor the saved flag changes.
        helper.purchaseProduct(activity)
        waitUntil { flowEndedUnbought }
        waitForQuery()
        assertFalse(helper.adFree)
        assertFalse(Prefs.getInstance().isAdFree(activity))
    }

    @Test
    fun productDetailsAreLoadedBeforeTheFlowOrTheUserIsTold() {
        (field(billing, "productDetailsMap") as MutableMap<*, *>).clear()
        // With the product map emptied, purchaseProduct loads the details again before launching
        // the flow.
        helper.purchaseProduct(activity)
        waitUntil { flowEndedUnbought }
        assertTrue(billing.hasProducts())
        waitForQuery()

        (field(billing, "productDetailsMap") as MutableMap<*, *>).clear()
        billing.billingClient = null
        // With no client and no details, the user gets a toast saying the product does not exist.
        helper.purchaseProduct(activity)
        waitUntil { ShadowToast.getTextOfLatestToast() == "商品不存在，请检查商店版本" }
    }

    @Test
    fun ownedPurchasesAreAcknowledgedThenMakeTheUserAdFree() {
        // A pending purchase is neither acknowledged nor grants ad-free.
        val pending = own(Purchase.PurchaseState.PENDING, false)
        billing.query()
        waitForQuery()
        assertFalse(pending.isAcknowledged)
        assertFalse(helper.adFree)

        billing.billingClient!!.purchases.clear()
        val purchase = own(Purchase.PurchaseState.PURCHASED, false)
        // A purchased but unacknowledged product is acknowledged by the first query while adFree
        // stays false. The next query finds it acknowledged and sets adFree.
        billing.query()
        waitForQuery()
        assertTrue(purchase.isAcknowledged)
        assertFalse(helper.adFree)
        billing.query()
        waitUntil { helper.adFree }
    }

    @Test
    fun buyingAnOwnedProductIsRemembered() {
        // The flow answers ITEM_ALREADY_OWNED, after which the ad-free flag is saved and adFree is
        // set.
        own(Purchase.PurchaseState.PURCHASED, true)
        helper.purchaseProduct(activity)
        waitUntil { Prefs.getInstance().isAdFree(activity) }
        assertTrue(helper.adFree)
    }

    @Test
    fun firstInterstitialOpensThePurchaseWindow() {
        val window = purchaseWindow(2)
        val params = window.layoutParams as WindowManager.LayoutParams
        assertEquals(Gravity.TOP or Gravity.END, params.gravity)
        // Slot 2 sits top-end, with y at two fifths of the screen height and the division done
        // first, e.g. 1920 / 5 * 2 = 768.
        assertEquals(activity.resources.displayMetrics.heightPixels / 5 * 2, params.y)
        waitForQuery()

        // Tapping the round logo starts the purchase flow, which ends unbought.
        window.findViewById<ImageView>(R.id.fran_round_logo_iv).performClick()
        waitUntil { flowEndedUnbought }
    }

    @Test
    fun slotZeroSitsTopStart120dpBeforeTheRightEdge() {
        val params = purchaseWindow(0).layoutParams as WindowManager.LayoutParams
        assertEquals(Gravity.TOP or Gravity.START, params.gravity)
        // At 1080 px wide and density 2.0, x is 1080 − 240 = 840.
        assertEquals(activity.resources.displayMetrics.widthPixels - dp(activity, 120), params.x)
        assertEquals(0, params.y)
    }
}
