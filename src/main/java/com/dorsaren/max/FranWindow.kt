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
        findViewById<ImageView>(R.id.fran_round_logo_iv).setOnClickListener({
            FranHelper.getInstance().purchaseProduct(activity)
        })
    }

    fun addToWindow(context: Context, slot: Int) {
        val windowManager = WindowManager.LayoutParams()
        windowManager.format = PixelFormat.RGBA_8888
        windowManager.gravity = Gravity.TOP or Gravity.END
        windowManager.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        windowManager.x = 0
        windowManager.y = context.resources.displayMetrics.heightPixels / 5 * slot
        // Slot 0 is anchored top-start and shifted right to 120dp before the screen edge
        if (slot == 0) {
            windowManager.x = context.resources.displayMetrics.widthPixels - AppLovinSdkUtils.dpToPx(context, 120)
            windowManager.gravity = Gravity.TOP or Gravity.START
        }
        windowManager.width = WindowManager.LayoutParams.WRAP_CONTENT
        windowManager.height = WindowManager.LayoutParams.WRAP_CONTENT
        windowManager.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
        layoutParams = windowManager
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(this, windowManager)
    }
}
