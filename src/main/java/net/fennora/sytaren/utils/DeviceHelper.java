package net.fennora.sytaren.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * 刘海屏适配：全屏时内容延伸到刘海区域
 */
public class DeviceHelper {

    public static void adapterFullScreen(Activity activity) {
        // Cutout modes exist only from Android P (API 28). Older systems and a null activity are
        // left unchanged.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The edited attributes take effect only once they are set back on the window.
        activity.getWindow().setAttributes(params);
    }
}
