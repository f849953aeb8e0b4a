/*
 * Base dialog that inflates a subclass's layout, scales its views by the app-wide screen scale,
 * and sizes the window to a share of the display width. The height comes from a fixed width:height
 * ratio. onCreate runs these steps in order: set content, resize the window, then call
 * onContentReady and onAfterContent with the saved state. Subclasses supply the layout, the ratio
 * and the width share.
 */
package sgt.o8app.ui.bank.sub

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import androidx.annotation.LayoutRes
import app.util.ScreenScale
import java.math.BigDecimal
import sgt.o8app.ui.common.ViewScaler

abstract class RatioDialog(context: Context) : Dialog(context) {

    private var backgroundRes: Int = android.R.color.transparent

    open fun onContentReady(bundle: Bundle?) {

    }

    open fun onAfterContent(bundle: Bundle?) {

    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun getRatio(): Ratio

    abstract fun getWidthRatio(): Double

    /**
     * The doubles pass through their string form so BigDecimal sees the short decimal text rather
     * than the binary expansion. The result is rounded half-up to scale places, and a zero divisor
     * throws ArithmeticException.
     */
    open fun divideScaled(dividend: Double, divisor: Double, scale: Int): Double {
        require(scale >= 0) { "The scale must be a positive integer or zero" }

        return BigDecimal(dividend.toString())
            .divide(BigDecimal(divisor.toString()), scale, BigDecimal.ROUND_HALF_UP)
            .toDouble()
    }

    // Sizes the window to a share of the screen width, keeping the dialog's width/height ratio.
    fun resizeWindow() {
        val windowManager = window?.windowManager ?: return
        val params = window?.attributes

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        if (params != null) {
            val ratio = getRatio()
            val displayWidth = (metrics.widthPixels * getWidthRatio())
            // Height is width times height/width. For a 647:764 ratio on a 1080px display at 0.9,
            // the width is 972 and the height is 742608/647, about 1147.77, which toInt truncates
            // to 1147.
            val displayHeight = divideScaled(ratio.height.toDouble() * displayWidth, ratio.width.toDouble(), 8)

            params.width = displayWidth.toInt()
            params.height = displayHeight.toInt()
        }

        window?.apply {
            setBackgroundDrawableResource(backgroundRes)
            setGravity(Gravity.CENTER)
            setAttributes(params)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The content view must be set before resizing and before the hooks, so subclass view
        // lookups in onContentReady find inflated views.
        setContentView(View.inflate(context, getLayoutId(), null).also {
            ViewScaler.scaleViewHierarchy(it, ScreenScale.getScale())
        })
        resizeWindow()

        onContentReady(savedInstanceState)

        onAfterContent(savedInstanceState)
    }

    data class Ratio(val width: Int, val height: Int)
}
