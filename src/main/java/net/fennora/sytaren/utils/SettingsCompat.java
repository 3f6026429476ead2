/*
 * Checks and requests the permission to draw over other apps, and tests battery-optimization
 * exemption, with a separate VIVOHelper path chosen by RomUtils.isVivo().
 * manageDrawOverlaysForVivo opens the screen from VIVOHelper.applyIntent when there is one and
 * otherwise falls back to requestOverLay, which asks hasSystemAlertWindowPermission to choose
 * between the overlay-permission screen and the app-details screen. hasSystemAlertWindowPermission
 * in turn defers to checkOverlay on API levels 23 to 25.
 */
package net.fennora.sytaren.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public class SettingsCompat {
    public static boolean manageDrawOverlaysForVivo(Context context) {
        Intent intent = VIVOHelper.applyIntent(context);
        if (intent != null) {
            // The intent is started only if some activity resolves it; when none does the method
            // returns false without trying requestOverLay.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                // setFlags replaces any flags already on the intent; NEW_TASK lets a non-activity
                // context start it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } else {
                Log.e("ezy-settings-compat", "Intent is not available! " + intent);
                return false;
            }
        } else {
            return requestOverLay(context);
        }
    }

    public static boolean checkOverlay(Context context) {
        boolean result;
        // The VIVOHelper check is used when RomUtils.isVivo() is true; otherwise
        // Settings.canDrawOverlays on the application context.
        if (RomUtils.isVivo()) {
            result = VIVOHelper.checkPermission(context);
        } else {
            result = Settings.canDrawOverlays(context.getApplicationContext());
        }
        return result;
    }

    public static boolean hasIgnoreBatteryOptimization(Context context){
        // Returns true below M, when already exempt, when the power service is missing, or when no
        // activity handles the request intent; it is false only if the app is not exempt and that
        // screen exists. The intent is built only to test resolution and is never started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }


    public static boolean hasSystemAlertWindowPermission(Context context) {
        //6.0及以上
        if (Build.VERSION.SDK_INT >= 23) {
            if (context != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    if (appOpsMgr == null) {
                        return false;
                    }
                    // AppOpsManager.OP_SYSTEM_ALERT_WINDOW =24
                    int mode = appOpsMgr.checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(), context.getPackageName());

                    // Either the settings check or an allowed app-op mode is enough.
                    return Settings.canDrawOverlays(context) || mode == AppOpsManager.MODE_ALLOWED;
                } else {
                    return checkOverlay(context);
                }
            } else {
                return false;
            }
            //4.4--5.1
        } else {
            try {
                // Reads Context.APP_OPS_SERVICE and AppOpsManager.MODE_ALLOWED by reflection,
                // calls checkOp and compares; any exception, or a service name that is not a
                // String, gives false.
                Class clazz = Class.forName("android.content.Context");
                Field field = clazz.getDeclaredField("APP_OPS_SERVICE");
                field.setAccessible(true);
                Object object = field.get(clazz);
                if (!(object instanceof String)) {
                    return false;
                }
                String appOpsService = (String) object;
                Object appOpsObj = clazz.getMethod("getSystemService", String.class).invoke(context, appOpsService);
                clazz = Class.forName("android.app.AppOpsManager");
                field = clazz.getDeclaredField("MODE_ALLOWED");
                field.setAccessible(true);
                int mode = (int) clazz.getMethod("checkOp", int.class, int.class, String.class).invoke(appOpsObj, 24, Binder.getCallingUid(), context.getPackageName());
                return (mode == field.getInt(clazz));
            } catch (Exception e) {
                return false;
            }
        }

    }

    public static boolean requestOverLay(Context context) {
        if (context == null) {
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri data;
            // With the permission already granted, or below M, the app-details screen opens
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasSystemAlertWindowPermission(context)) {
                intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                data = Uri.parse("package:" + context.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                data = Uri.fromParts("package", context.getPackageName(), null);
            }
            intent.setData(data);
            L.d("ezy-settings-compat", "requestOverLay() intent:" + intent);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            L.e("ezy-settings-compat", e);
            return false;
        }
    }
}
