package net.fennora.sytaren.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

/**
 * 尺寸换算
 */
public class DimenUtil {

    public static float dp2Pixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * dp to whole pixels, rounded to nearest, at least 1 for a positive size.
     */
    public static int dp2PixelSize(Context context, float dp) {
        float px = dp2Pixel(context, dp);
        // Rounds half away from zero: 1.5px gives 2, and -1.5px gives -2.
        int size = (int) (px >= 0 ? px + 0.5f : px - 0.5f);
        // A positive size that rounds to 0, such as 0.3px, still gets one pixel. Zero and negative
        // values stay as rounded.
        if (size == 0 && px > 0) {
            return 1;
        }
        return size;
    }

    public static float getDimension(Context context, int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }

    public static int getDimensionPixelSize(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * 屏幕坐标 (x, y) 是否落在 view 内
     */
    public static boolean isTouchPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        // The rect is in screen coordinates, so x and y must be screen positions (e.g. getRawX),
        // not view-local ones.
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        // Rect.contains excludes the right and bottom edges, so a point at x = left + width is
        // outside.
        return rect.contains(x, y);
    }
}
