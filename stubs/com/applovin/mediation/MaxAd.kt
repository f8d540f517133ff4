/* Stand-in for the AppLovin MAX SDK (not served by a registry here): an ad, an error, a reward, a format. */
package com.applovin.mediation

import android.content.Context

class MaxAd(val adUnitId: String)

class MaxError(val code: Int, val message: String)

class MaxReward(val label: String, val amount: Int)

class MaxAdFormat private constructor(private val heightDp: Int) {
    class Size(val width: Int, val height: Int)

    /** An adaptive banner keeps the standard height at any width. */
    fun getAdaptiveSize(widthDp: Int, context: Context) = Size(widthDp, heightDp)

    companion object {
        @JvmField
        val BANNER = MaxAdFormat(50)
    }
}
