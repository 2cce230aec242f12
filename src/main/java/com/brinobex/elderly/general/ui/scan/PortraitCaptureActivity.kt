/*
 * Extends the barcode capture screen so it opens and closes without transition animations and
 * shows a round back button below the status bar. onCreate runs the parent setup first and then
 * layers the button over the existing content. Tapping the button reports a cancelled result and
 * finishes. Sizes come from a dp-to-pixel helper and the platform status bar height.
 */
package com.brinobex.elderly.general.ui.scan

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.journeyapps.barcodescanner.CaptureActivity
import com.brinobex.elderly.general.R

class PortraitCaptureActivity : CaptureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing 0 for both animations makes the screen appear without a transition.
        overridePendingTransition(0, 0)
        addBackButton()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the exit transition is suppressed as well.
        overridePendingTransition(0, 0)
    }

    private fun addBackButton() {
        addContentView(
            createBackButton(),
            backButtonLayoutParams(),
        )
    }

    private fun createBackButton(): View =
        ImageButton(this).apply {
            contentDescription = getString(R.string.home_back)
            setImageResource(R.drawable.activity_registration_back)
            setColorFilter(Color.WHITE)
            background =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0x33000000)
                }
            scaleType = ImageView.ScaleType.CENTER
            setOnClickListener {
                // Callers then receive a cancelled result instead of a scan.
                setResult(RESULT_CANCELED)
                finish()
            }
        }

    private fun backButtonLayoutParams(): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(
            dp(48),
            dp(48),
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = dp(12)
            // Adds the status bar height so the button sits below it; for example, a 63px status
            // bar plus 8dp at density 3 gives 87px.
            topMargin = statusBarHeight() + dp(8)
        }

    private fun statusBarHeight(): Int {
        // Looks up the platform dimension by name; if it is missing the result is 0, so the top
        // margin falls back to just 8dp.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * Scales dp by the screen density and truncates the result; for example, 12dp at density 2.75
     * gives 33px.
     */
    private fun dp(value: Int): Int =
        TypedValue
            .applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value.toFloat(),
                resources.displayMetrics,
            ).toInt()
}
