package net.fennora.sytaren.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * 手机屏幕的真实尺寸（含系统栏）
 */
public class DisplayMetricsUtil {

    public static Point getPhoneDisplaySize(Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager == null ? null : windowManager.getDefaultDisplay();
        if (display != null) {
            // The real size includes the system bars. The fallback below uses DisplayMetrics,
            // which can be smaller.
            display.getRealSize(size);
        } else {
            size.set(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        }
        return size;
    }
}
