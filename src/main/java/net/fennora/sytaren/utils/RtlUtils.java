/*
 * Prefers the given view's layout direction; with a null view it reads the context configuration,
 * so context must then be non-null.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.view.View;

/**
 * 是否从右到左布局
 */
public class RtlUtils {

    public static boolean isRTL(Context context, View view) {
        if (view != null) {
            return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
