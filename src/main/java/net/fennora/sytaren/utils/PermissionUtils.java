/*
 * Opens the system app-details settings screen for this package; any failure to start it is logged
 * and swallowed, so callers get no signal.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 跳转到系统中本应用的权限设置页
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    /**
     * 打开应用详情页（用户在此授予权限）
     */
    public static void skipSetting(Context context) {
        startAppPermissionDefault(context);
    }

    public static void startAppPermissionDefault(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // Needed so a non-activity context, such as the application context, can start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }
}
