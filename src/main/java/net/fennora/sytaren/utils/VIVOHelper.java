/*
 * Vendor-specific overlay-permission helpers. applyIntent() builds an explicit intent for the
 * vendor permission manager's per-app page. checkPermission() reads the vendor permission provider
 * and uses the system overlay check whenever that provider gives no answer.
 */
package net.fennora.sytaren.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

/**
 * vivo 手机的悬浮窗权限：厂商的权限页与权限查询
 */
class VIVOHelper {
    private static final String TAG = "VIVOHelper";
    private static final Uri FLOAT_WINDOW_URI = Uri.parse("content://com.vivo.permissionmanager.provider.permission/float_window_apps");

    private VIVOHelper() {
    }

    /**
     * vivo i 管家中本应用的权限详情页
     */
    static Intent applyIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"));
        // The action and the "packagename" extra go with the explicit component; the intent is
        // only returned, so the caller starts it and handles a missing activity.
        intent.setAction("secure.intent.action.softPermissionDetail");
        intent.putExtra("packagename", context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Reads vivo's permission provider (0 = allowed); without it falls back to the system check.
     */
    static boolean checkPermission(Context context) {
        // Try-with-resources closes the cursor on every path, including the early return inside.
        try (Cursor cursor = context.getContentResolver().query(FLOAT_WINDOW_URI, null, "pkgname = ?",
                new String[]{context.getPackageName()}, null)) {
            // Falls through to the system check when the provider is absent (null cursor), has no
            // row for this package, or lacks the column.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("currentlmode");
                if (index >= 0) {
                    return cursor.getInt(index) == 0;
                }
            }
        } catch (RuntimeException e) {
            L.w(TAG, "checkPermission() " + e);
        }
        return Settings.canDrawOverlays(context);
    }
}
