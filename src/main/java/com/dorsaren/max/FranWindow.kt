/*
 * A floating round logo button: it inflates its layout, starts a purchase through FranHelper when
 * the logo is tapped, and addToWindow attaches it straight to the WindowManager as an overlay
 * whose vertical place comes from a slot index.
 */
package com.dorsaren.max

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.applovin.sdk.AppLovinSdkUtils

class FranWindow(activity: Activity) : LinearLayout(activity) {

    init {
        LayoutInflater.from(activity).inflate(R.layout.fran_round_view, this)
        // The listener captures the constructor's activity, so the purchase always runs against
        // the activity that created this view.
        findViewById<ImageView>(R.id.fran_round_logo_iv).setOnClickListener({
            FranHelper.getInstance().purchaseProduct(activity)
        })
    }

    fun addToWindow(context: Context, slot: Int) {
        val params = WindowManager.LayoutParams()
        params.format = PixelFormat.RGBA_8888
        params.gravity = Gravity.TOP or Gravity.END
        // Not focusable keeps key input with the activity behind, and not touch modal lets touches
        // outside this view reach the windows behind it.
        params.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        params.x = 0
        // Each slot sits one fifth of the screen height lower, with integer division done first:
        // on a 2000px screen, slot 2 gives y = 400 * 2 = 800.
        params.y = context.resources.displayMetrics.heightPixels / 5 * slot
        // Slot 0 is anchored top-start and shifted right to 120dp before the screen edge
        if (slot == 0) {
            params.x = context.resources.displayMetrics.widthPixels - AppLovinSdkUtils.dpToPx(context, 120)
            params.gravity = Gravity.TOP or Gravity.START
        }
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
        // Kept on the view as well, so later reads of layoutParams see the same object that
        // addView receives.
        layoutParams = params
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(this, params)
    }
}
