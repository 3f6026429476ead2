/*
 * Turns the boolean outcome of PermissionCheck.checkFennoRaPermissions into ProjectionPermission
 * callbacks. For the overlay, the boolean is passed through as is. For screen cast, the success
 * path reads the ActivityResult kept on the checking entity, so the caller receives the result
 * code and data.
 */
package net.fennora.sytaren.ec;

import android.content.Context;

import androidx.activity.result.ActivityResult;

import net.fennora.sytaren.permission.CheckingCastScreenPermission;
import net.fennora.sytaren.permission.CheckingFloatWindowPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

/**
 * Runs the float-window and screen-cast permission flows through the shared FennoRa permission
 * checker.
 */
public class ProjectionPermissionRequestUtil {
    public static void requestAlertWindowPermission(Context context, ProjectionPermission.PermissionRequestCallback callback) {
        // PERMISSION_FLOAT_WINDOW selects the float-window entry type; the cast below relies on that
        // mapping.
        CheckingFloatWindowPermission checkingPermission = (CheckingFloatWindowPermission) CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, PermissionCheck.PERMISSION_FLOAT_WINDOW);
        PermissionCheck.checkFennoRaPermissions(checkingPermission, isRequestOk -> {
            L.d("ProjectionPermissionRequestUtil", "isRequestOk = " + isRequestOk);
            callback.onResult(isRequestOk);
        });
    }

    public static void requestMediaProjectionPermission(Context context, ProjectionPermission.MediaProjectionRequestCallback callback) {
        // The cast relies on PERMISSION_CAST_SCREEN mapping to a CheckingCastScreenPermission
        // entry.
        CheckingCastScreenPermission checkingCastScreenPermission = (CheckingCastScreenPermission) CheckingPermissionEntityUtils
                .getCheckingPermissionFromType(context, PermissionCheck.PERMISSION_CAST_SCREEN);
        checkingCastScreenPermission.setNeedStartServiceAfterPermission(false);
        // The entity is captured by the lambda because its stored ActivityResult is only read
        // after the check completes.
        PermissionCheck.checkFennoRaPermissions(checkingCastScreenPermission, isRequestOk -> {
            ActivityResult r = checkingCastScreenPermission.getResult();
            L.d("ProjectionPermissionRequestUtil", "isRequestOk = " + isRequestOk + ", resultCode = " + r);
            // Both conditions must hold. A granted check with no stored ActivityResult ends in
            // onError(null), the same as a denial.
            if (isRequestOk && r != null) {
                callback.onResult(r.getResultCode(), r.getData());
            } else {
                callback.onError(null);
            }
        });
    }
}
