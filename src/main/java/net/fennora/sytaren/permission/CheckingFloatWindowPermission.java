/*
 * Reports whether the app may draw over other apps and, when asked, sends the user to the system
 * page where that is switched on.
 */
package net.fennora.sytaren.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SettingsCompat;

/**
 * The overlay ("float window") permission, type 17: asked on the system's overlay settings screen.
 */
public class CheckingFloatWindowPermission extends CheckingPermission {

    @Override
    public PermissionState checkPermission() {
        // Checked against the application instance rather than the Context given to
        // requestPermission, so it needs no caller context.
        return SettingsCompat.hasSystemAlertWindowPermission(MainApplication.getInstance())
                ? PermissionState.STATE_GRANT : PermissionState.STATE_DENY;
    }

    @Override
    public boolean isEasyConnectingPermission() {
        return true;
    }

    @Override
    public boolean isEasyConnectingSettingPermission() {
        return true;
    }

    @Override
    public int permissionType() {
        return PermissionCheck.PERMISSION_FLOAT_WINDOW;
    }

    @Override
    public void requestPermission(Context context, ActivityResultLauncher<String[]> requestLauncher, ActivityResultLauncher<Intent> settingLauncher) {
        // The package: URI opens this app's own entry rather than the list of all apps. The launch
        // goes through settingLauncher, not requestLauncher, because there is no runtime
        // permission string for it.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        settingLauncher.launch(intent);
    }
}
