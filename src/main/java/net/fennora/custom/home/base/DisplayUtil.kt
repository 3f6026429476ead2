package net.fennora.custom.home.base

import android.content.Context

/**
 * Adds 0.5 before truncating: 3 dp at density 1.5 is 4.5, which gives 5 px. The rounding holds for
 * positive dp.
 */
object DisplayUtil {
    /**
     * dp to pixels, rounded to the nearest pixel.
     */
    @JvmStatic
    fun dpTopx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}

/**
 * Gap between a widget and the edge of its container.
 */
fun widgetMarginFor(context: Context): Int = DisplayUtil.dpTopx(context, 4)
