/*
 * Handles the permission to post notifications. When both the device and the app's
 * targetSdkVersion are Android 13 (TIRAMISU) or later, it is the runtime permission
 * POST_NOTIFICATIONS, checked with checkSelfPermission and requested through the launcher.
 * Otherwise it is checked with NotificationManagerCompat.areNotificationsEnabled and fixed on the
 * app notification settings screen. requestPermission also sends the user to settings when there
 * is no launcher or when the stored flag under getRequestRationaleKey is set. If starting that
 * screen throws, it falls back to the app details page.
 */
package net.fennora.sytaren.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

public class CheckingNotificationBarPermission extends CheckingPermission {

    /**
     * Static, so it is shared by all instances for the life of the process; only requestPermission
     * sets it, and nothing shown resets it.
     */
    private static boolean requestedForAndroid13;

    /**
     * 是否已在Android13上通过系统弹框请求过通知权限
     *
     * @return boolean
     */
    public static boolean isIsRequestedForAndroid13() {
        return requestedForAndroid13;
    }

    @Override
    public boolean isEasyConnectingSettingPermission() {
        Context instance = MainApplication.getInstance();
        // True exactly when the runtime permission does not apply, that is, when either the device
        // or the target SDK is below 13.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || instance.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU;
    }

    @Override
    public boolean isEasyConnectingPermission() {
        Context instance = MainApplication.getInstance();
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || instance.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU;
    }

    @Override
    public int permissionType() {
        return PermissionCheck.PERMISSION_NOTIFICATION_BAR;
    }

    @Override
    public PermissionState checkPermission() {
        Context instance = MainApplication.getInstance();
        // Both conditions are needed. For example, a device on API 34 with targetSdkVersion 32
        // falls through to areNotificationsEnabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && instance.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(instance,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ? PermissionState.STATE_GRANT : PermissionState.STATE_DENY;
        }
        boolean areNotificationsEnabled = NotificationManagerCompat.from(MainApplication.getInstance()).areNotificationsEnabled();
        return areNotificationsEnabled ? PermissionState.STATE_GRANT : PermissionState.STATE_DENY;
    }

    @Override
    public String[] getPermissions() {
        Context instance = MainApplication.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && instance.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        }
        // An empty array when no runtime permission applies, so a caller gets nothing to pass to a
        // launcher.
        return new String[0];
    }

    @Override
    public void requestPermission(Context context, ActivityResultLauncher<String[]> requestLauncher, ActivityResultLauncher<Intent> settingLauncher) {

        // Settings screens are started from the top activity; with none, the request only logs.
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity != null) {
            try {
                // Stored per permission type and read with a default of false, so a fresh install
                // first tries the system dialog when it applies.
                boolean rationaleKey = SpUtil.getBoolean(context, getRequestRationaleKey(), false);
                // Goes to settings when the runtime permission does not apply, when there is no
                // launcher, or when the stored flag is set; otherwise it shows the system dialog.
                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) || requestLauncher == null || rationaleKey) {
                    Intent localIntent = new Intent();
                    // The O+ action and package extra are added only on O and later, while the
                    // app_package and app_uid extras are added on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        localIntent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                        localIntent.putExtra("android.provider.extra.CHANNEL_ID", activity.getApplicationInfo().uid);
                    }
                    localIntent.putExtra("app_package", activity.getPackageName());
                    localIntent.putExtra("app_uid", activity.getApplicationInfo().uid);
                    activity.startActivity(localIntent);
                } else {
                    requestLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
                    // Set right after the dialog is launched, whatever the user answers.
                    requestedForAndroid13 = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));

                activity.startActivity(intent);
            }
        } else {
            L.e("CheckingNotificationBarPermission", "topActivity null");
        }
    }
}
