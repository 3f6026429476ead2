/*
 * Permission group of a configurable type, built on the inherited permissions array: both the
 * check and the request go through that array. The outcome of a request arrives through the
 * launcher's own callback, not here.
 */
package net.fennora.sytaren.permission;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import net.fennora.sytaren.utils.PermissionCheck;

/**
 * A runtime permission group (location, microphone, contacts ...) of the given type: granted when
 * every Android permission of the group is, requested through the permission launcher.
 */
public class CommonCheckingPermission extends CheckingPermission {
    private int permissionType;

    /**
     * The type stays 0 until set, so set it before permissionType() is read.
     */
    public void setPermissionType(int permissionType) {
        this.permissionType = permissionType;
    }

    @Override
    public int permissionType() {
        return permissionType;
    }

    @Override
    public PermissionState checkPermission() {
        // With no Android permission in the group there is nothing to ask, so the group counts as
        // granted.
        if (permissions == null || permissions.length == 0) {
            return PermissionState.STATE_GRANT;
        }
        return PermissionCheck.checkPermissionGrant(permissions) ? PermissionState.STATE_GRANT : PermissionState.STATE_DENY;
    }

    @Override
    public boolean isEasyConnectingPermission() {
        return false;
    }

    @Override
    public boolean isEasyConnectingSettingPermission() {
        return false;
    }

    @Override
    public void requestPermission(Context context, ActivityResultLauncher<String[]> requestLauncher, ActivityResultLauncher<Intent> settingLauncher) {
        // This is the same empty case as in checkPermission, so nothing is launched.
        if (permissions != null && permissions.length > 0) {
            requestLauncher.launch(permissions);
        }
    }
}
