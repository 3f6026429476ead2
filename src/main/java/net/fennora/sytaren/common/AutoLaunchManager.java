package net.fennora.sytaren.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

/**
 * Whether the app may start itself from the background (to open when the car's Bluetooth
 * connects). Since Android 10 that needs the "draw over other apps" permission; the app's system
 * settings page is where the user grants it.
 */
public class AutoLaunchManager {
    private static final String TAG = "AutoLaunchManager";

    private AutoLaunchManager() {
    }

    public static boolean getAutoLaunchPermissionIsOpen(Context context) {
        // Below Android 10 there is no such requirement, so the answer is true without a check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context);
    }

    public static boolean isCanLaunchSelf() {
        // Checks against the application context, so it can be called where no Activity is at
        // hand.
        return getAutoLaunchPermissionIsOpen(MainApplication.getInstance());
    }

    /**
     * Opens the system page where the permission is granted.
     */
    public static void goToAutoStartSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        // Needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            L.e(TAG, e);
            // The fallback applies when the overlay page cannot be started. This second start is
            // not caught, so a failure here reaches the caller.
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(details);
        }
    }
}
