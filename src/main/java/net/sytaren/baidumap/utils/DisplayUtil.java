package net.sytaren.baidumap.utils;

import android.content.Context;

/**
 * Density conversions for the Baidu map pages.
 */
public class DisplayUtil {

    private DisplayUtil() {
    }

    /**
     * Rounded to the nearest pixel.
     */
    public static int dp2Px(Context context, float dp) {
        // For example, 10.5 dp at density 2.0 is 21 px, and 1.3 dp at 1.5 is 1.95, rounded to 2.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2Px(Context context, int dp) {
        return dp2Px(context, (float) dp);
    }
}
