/*
 * Handles notification listener access. checkPermission reports granted at once in two cases: when
 * the system virtual display can be used, or when the stored "wechat_enable_status" is false while
 * jumpWeChat is true. Otherwise it looks for this package in the secure
 * "enabled_notification_listeners" setting. requestPermission opens the listener settings screen
 * from the top activity, and the two launchers go unused.
 */
package net.fennora.sytaren.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

public class CheckingNotificationPermission extends CheckingPermission {

    /**
     * Defaults to true; call setJumpWeChat(false) to force the real settings lookup even when the
     * stored status is false.
     */
    private boolean jumpWeChat = true;

    @Override
    public boolean isEasyConnectingSettingPermission() {
        return true;
    }

    @Override
    public boolean isEasyConnectingPermission() {
        return true;
    }

    @Override
    public int permissionType() {
        return PermissionCheck.PERMISSION_NOTIFICATION;
    }

    @Override
    public PermissionState checkPermission() {
        if (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) {
            return PermissionState.STATE_GRANT;
        }
        if (!SpUtil.getBoolean(MainApplication.getInstance(), "wechat_enable_status", false) && jumpWeChat) {
            return PermissionState.STATE_GRANT;
        }
        String packageName = AppUtil.getPackageName();
        String permissions = Settings.Secure.getString(MainApplication.getInstance().getContentResolver(), "enabled_notification_listeners");
        L.d("CheckingNotificationPermission", "permissions:" + permissions + "   packageName:" + packageName);
        // The setting lists components as package/class entries, so for package "a.b" an entry
        // "a.b/a.b.Svc" matches "a.b/". A null setting, meaning none is stored, gives deny.
        return permissions != null && permissions.contains(packageName + "/") ? PermissionState.STATE_GRANT : PermissionState.STATE_DENY;
    }

    public void setJumpWeChat(boolean jumpWeChat) {
        this.jumpWeChat = jumpWeChat;
    }

    @Override
    public void requestPermission(Context context, ActivityResultLauncher<String[]> requestLauncher, ActivityResultLauncher<Intent> settingLauncher) {
        // Below LOLLIPOP_MR1 this does nothing, so the state cannot change through this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent letoutNotificationIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            Activity activity = ActivityStackManager.getInstance().getTopActivity();
            if (activity != null) activity.startActivity(letoutNotificationIntent);
            else L.e("CheckingNotificationPermission", "activity null");
        }
    }

}
