package net.fennora.sytaren.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * Size of the phone screen: the longer and shorter side of the app area, the longer side of the
 * whole screen (with the system bars), and the status bar height.
 */
public class ScreenParams {
    /**
     * Read once, when the class loads. It is 0 when the system has no such dimen.
     */
    public static int STATUS_BAR_HEIGHT = statusBarHeight();

    private ScreenParams() {
    }

    private static int statusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * The app area leaves out the system bars, so getMax can be smaller than getFullScreenMax.
     * Neither value depends on orientation.
     */
    private static DisplayMetrics metrics() {
        return MainApplication.getInstance().getResources().getDisplayMetrics();
    }

    public static int getMax() {
        DisplayMetrics m = metrics();
        return Math.max(m.widthPixels, m.heightPixels);
    }

    public static int getMin() {
        DisplayMetrics m = metrics();
        return Math.min(m.widthPixels, m.heightPixels);
    }

    public static int getFullScreenMax() {
        WindowManager wm = (WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return getMax();
        }
        Point size = new Point();
        // getRealSize includes the system bars.
        wm.getDefaultDisplay().getRealSize(size);
        return Math.max(size.x, size.y);
    }
}
