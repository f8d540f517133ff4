/*
 * Wraps the Play Billing client for a single in-app product and its ad-free state. init builds the
 * client with a purchase listener and connects; once setup succeeds it preloads details for
 * "fran_ad_not" into productDetailsMap. pay reads those cached details, loading them on demand and
 * retrying once, then opens the purchase flow and re-queries owned purchases. Both the purchase
 * listener and query() pass purchases to handlePurchase, which sets FranHelper's adFree flag or
 * acknowledges the purchase. billingClient stays null until init runs, so pay and query do nothing
 * useful before then.
 */
package ads

import android.app.Activity
import android.widget.Toast
import app.analytics.Logger
import app.analytics.Prefs
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.dorsaren.max.FranHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingManager {

    /**
     * Set by init. Every billing call goes through ?. or a null check, so calls made before init
     * get null results or return early.
     */
    var billingClient: BillingClient? = null
    /**
     * Filled only by loadProductDetails and keyed by product id. It is written from coroutines on
     * GlobalScope while pay reads it on the calling thread.
     */
    private val productDetailsMap = mutableMapOf<String, ProductDetails>()

    /**
     * loadIfMissing stops endless recursion. A first call with no cached details loads them and
     * calls pay again with false. If the details are still missing on that second call, the toast
     * is shown.
     */
    fun pay(activity: Activity, productId: String, loadIfMissing: Boolean = true) {
        Logger.logCaller()

        var productDetails: ProductDetails? = productDetailsMap.get(productId)
        if (productDetails == null && loadIfMissing) {
            // Load the product first, then retry once without reloading.
            GlobalScope.launch {
                // loadProductDetails suspends until its query finishes, and only then is pay
                // posted back to the activity's UI thread. This is why the retry, and any Toast it
                // shows, runs there.
                launch {
                    loadProductDetails(productId)
                    activity.runOnUiThread(Runnable {
                        pay(activity, productId, false)
                    })
                }
            }
            return
        }
        var success = false
        if (null != productDetails) {
            Logger.logCaller()
            val productDetailsParamsList =
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(
                        productDetails
                    ).build())

            val billingFlowParams =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                    .build()

            // The result is null when billingClient is null. success is then false until it is set
            // again below.
            val billingResult = billingClient?.launchBillingFlow(activity, billingFlowParams)
            success = billingResult != null
            if (null != billingResult && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Logger.logCaller()
            } else {
                Logger.logCaller()
            }
            // Runs right after the flow is launched, not after the user finishes it. It picks up
            // purchases that are already owned.
            query()
            success = true
        }
        if (!success) {
            Toast.makeText(activity, "商品不存在，请检查商店版本", Toast.LENGTH_LONG).show()
        }
    }

    fun init(activity: Activity) {
        Logger.logCaller()
        // The listener captures this activity, so an ITEM_ALREADY_OWNED result can later be saved
        // through Prefs with it.
        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                onPurchasesUpdated(activity, billingResult, purchases)
            }

        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
            .enablePendingPurchases().build()

        Logger.logCaller()
        // Connecting is asynchronous and its outcome arrives in this listener. A disconnect is
        // only logged, and nothing reconnects here.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Logger.logCaller()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Logger.logCaller()
                Logger.d("billingResult.responseCode: " + billingResult.getResponseCode())
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.logCaller()
                    // Preloading on successful setup means a later pay usually finds the details
                    // cached and skips the load-then-retry path.
                    GlobalScope.launch {
                        launch {
                            loadProductDetails("fran_ad_not")
                        }
                    }
                }
            }
        })
    }

    private fun onPurchasesUpdated(
        activity: Activity, billingResult: BillingResult, purchases: List<Purchase>?
    ) {
        Logger.logCaller()
        // Purchases are handled one after another inside a coroutine, so the listener returns
        // without waiting for acknowledgements.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            Logger.logCaller()
            GlobalScope.launch {
                launch {
                    for (purchase in purchases) {
                        handlePurchase(purchase, billingClient)
                    }
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned item sets the flag in memory and also saves it through Prefs. The
            // USER_CANCELED branch above does nothing.
            FranHelper.getInstance().adFree = true
            Prefs.getInstance().setFran(activity, true)
        }
        Logger.d("billingResult.responseCode: " + billingResult.getResponseCode())
    }

    /**
     * There are three outcomes. A purchase whose state is not PURCHASED is ignored; an already
     * acknowledged one sets adFree; anything else is sent for acknowledgement.
     */
    private suspend fun handlePurchase(purchase: Purchase, billingClient: BillingClient?) {
        Logger.logCaller()

        //处理购买。
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Logger.logCaller()
            return
        }
        Logger.logCaller()
        if (purchase.isAcknowledged) {
            Logger.logCaller()
            FranHelper.getInstance().adFree = true
            Logger.logCaller()
            return
        }
        Logger.logCaller()
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)

        // Runs the suspending acknowledge call on the IO dispatcher. The result is null if no
        // client was passed.
        val billingResult = withContext(Dispatchers.IO) {
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build())
        }
        if (null != billingResult && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Logger.logCaller()
        }

        Logger.logCaller()
    }

    /**
     * Becomes true once any product's details have been cached, and nothing ever removes entries.
     */
    fun hasProducts(): Boolean {
        return productDetailsMap.isNotEmpty()
    }

    fun query() {
        Logger.logCaller()

        // Without a client, nothing is queried.
        if (null == billingClient) {
            return
        }

        GlobalScope.launch {
            launch {
                val queryPurchasesParams =
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)

                // Uses the property itself with !!, not a captured copy. It suspends until the
                // INAPP purchase list is returned.
                val purchasesResult =
                    billingClient!!.queryPurchasesAsync(queryPurchasesParams.build())

                Logger.logCaller()

                // Only the first owned purchase is handled. An empty list leaves the state
                // unchanged.
                if (purchasesResult.purchasesList.isNotEmpty()) {
                    val purchase = purchasesResult.purchasesList[0]
                    handlePurchase(purchase, billingClient)
                }
                Logger.d(purchasesResult.toString())
            }
        }
    }

    /**
     * Queries details for one product id, with INAPP as the default product type.
     */
    private suspend fun loadProductDetails(
        productId: String, productType: String = BillingClient.ProductType.INAPP
    ) {
        Logger.logCaller()
        val products: MutableList<QueryProductDetailsParams.Product> = ArrayList()
        products.add(
            QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                .setProductType(productType).build()
        )
        val queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder()
        queryProductDetailsParamsBuilder.setProductList(products)
        val productDetailsResult = withContext(Dispatchers.IO) {
            billingClient?.queryProductDetails(queryProductDetailsParamsBuilder.build())
        }
        val billingResult = productDetailsResult?.billingResult
        val productDetailsList = productDetailsResult?.productDetailsList
        // Any failure, such as a missing client, a response code other than OK, or a null list,
        // returns early and leaves the cache unchanged. pay then falls through to its toast.
        if (null == productDetailsResult || null == billingResult || billingResult.responseCode != BillingClient.BillingResponseCode.OK || null == productDetailsList) {
            return
        }

        Logger.logCaller()

        for (details in productDetailsList) {
            Logger.logCaller()
            // put replaces any existing entry for the same id, so loading again refreshes the
            // cached details.
            productDetailsMap.put(details.productId, details)
        }
    }
}
