package net.fennora.sytaren.utils;

import android.content.Context;

/**
 * dp 与 px 换算（四舍五入）
 */
public class DensityUtils {

    /**
     * The added 0.5f rounds to the nearest pixel for non-negative sizes. For example, 10dp at
     * density 2.75 gives 27.5 + 0.5 = 28px. Negative sizes are truncated toward zero instead.
     */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Alias of dip2px, so both names give the same rounding.
     */
    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }
}
