/*
 * Treats screen capture as a permission. It counts as granted only while TrueMirrorService reports
 * a media projection, and asking for it opens the system capture dialog through the settings
 * launcher. The dialog's ActivityResult and a flag on whether to start the service afterwards are
 * stored here for the caller to read back.
 */
package net.fennora.sytaren.permission;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import net.fennora.sytaren.TrueMirrorService;
import net.fennora.sytaren.utils.PermissionCheck;

/**
 * The screen-projection permission, type 20: the system's screen-capture dialog. Its result is
 * kept for the caller, which may start the projection with it.
 */
public class CheckingCastScreenPermission extends CheckingPermission {
    private boolean needStartServiceAfterPermission = true;
    /**
     * transient keeps the result out of Java serialization of this object; it is null until
     * setResult is called.
     */
    private transient ActivityResult result;

    @Override
    public PermissionState checkPermission() {
        // Granted holds only while a projection runs, so the state turns back to denied once it
        // ends, even after the user allowed capture.
        return hasProjectionPermission() ? PermissionState.STATE_GRANT : PermissionState.STATE_DENY;
    }

    /**
     * True while a screen projection is running.
     */
    public boolean hasProjectionPermission() {
        return TrueMirrorService.hasMediaProjection();
    }

    @Override
    public boolean isEasyConnectingPermission() {
        return true;
    }

    @Override
    public boolean isEasyConnectingSettingPermission() {
        return false;
    }

    @Override
    public int permissionType() {
        return PermissionCheck.PERMISSION_CAST_SCREEN;
    }

    @Override
    public void requestPermission(Context context, ActivityResultLauncher<String[]> requestLauncher, ActivityResultLauncher<Intent> settingLauncher) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Without a MediaProjectionManager nothing is launched and no result comes back.
        if (manager != null) {
            settingLauncher.launch(manager.createScreenCaptureIntent());
        }
    }

    public boolean isNeedStartServiceAfterPermission() {
        return needStartServiceAfterPermission;
    }

    public void setNeedStartServiceAfterPermission(boolean need) {
        this.needStartServiceAfterPermission = need;
    }

    public ActivityResult getResult() {
        return result;
    }

    public void setResult(ActivityResult result) {
        this.result = result;
    }
}
