/*
 * Decides whether this app may start an activity from the background by matching the device
 * manufacturer and running that manufacturer's own permission test. isBackgroundStartAllowed is
 * the entry point: it starts from allowed and lets each matching test turn the answer off. The
 * tests are a reflective app-op check, a query to a vendor content provider, and the overlay
 * permission.
 */
package net.fennora.sytaren.utils;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * @quote 是否允许一个apk在后台拉起activity的工具类
 */
public class BackgroundStartUtil {

    private static final String TAG = "BackgroundStartUtil";

    /**
     * Compares case-insensitively with Build.MANUFACTURER; an empty or null argument never
     * matches.
     */
    private static boolean checkManufacturer(String f) {
        if(TextUtils.isEmpty(f)) return false;
        return f.equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isXiaoMi() {
        return checkManufacturer("xiaomi");
    }

    public static boolean isOppo() {
        return checkManufacturer("oppo");
    }

    public static boolean isVivo() {
        return checkManufacturer("vivo");
    }

    /**
     * Android 深度适配
     * 小米：后台拉起权限
     * vivo：后台启动权限
     * oppo：显示在顶部
     */
    public static boolean isBackgroundStartAllowed(Context context) {

        // Devices that match none of the three manufacturers keep this default and are reported as
        // allowed; each branch can only clear it, never set it back.
        boolean result = true;

        if (isXiaoMi()) {
            if (!isXiaomiBgStartPermissionAllowed(context)) {
                result = false;
            }
        }

        if (isVivo()) {
            if (!isVivoBgStartPermissionAllowed(context)) {
                result = false;
            }
        }

        if (isOppo()) {
            // Below API 23 there is no overlay permission to query, so this branch leaves the
            // result allowed.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(context)) {
                    result = false;
                }
            }
        }

        L.d(TAG, "manufacturer: " + Build.MANUFACTURER + ", version: " + Build.VERSION.SDK_INT + ", result: " + result);
        return result;
    }

    private static boolean isXiaomiBgStartPermissionAllowed(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        try {
            int op = 10021;
            // ops.checkOpNoThrow(op, uid, packageName)
            Method method = ops.getClass().getMethod("checkOpNoThrow", new Class[] { int.class, int.class, String.class });
            Object result = method.invoke(ops, op, android.os.Process.myUid(), context.getPackageName());
            // Only an Integer result equal to MODE_ALLOWED counts as permitted; a missing method,
            // an invocation error or any other return type ends in false.
            return  result instanceof  Integer && ((Integer) result).intValue() == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return false;
    }
    private static boolean isVivoBgStartPermissionAllowed(Context context) {
        // Only status 0 means allowed; every other value, including the default 1, is treated as
        // denied.
        if (getVivoBgStartPermissionStatus(context) == 0) {
            return true;
        }
        return false;
    }
    private static int getVivoBgStartPermissionStatus(Context mContext) {
        // currentstate = 0 允许后台启动, 其他值禁止
        int currentMode = 1;
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
        String selection = "pkgname = ?";
        String[] selectionArgs = {mContext.getPackageName()};
        try {
            // Selects the row for this package name. When the cursor is null, has no row, or the
            // query throws, currentMode keeps its initial 1 and the app is reported as not
            // allowed.
            Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int currentstateIndex = cursor.getColumnIndex("currentstate");
                    currentMode = cursor.getInt(currentstateIndex);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        L.d(TAG, "getVivoBgStartPermissionStatus: " + currentMode);
        return currentMode;
    }
}
