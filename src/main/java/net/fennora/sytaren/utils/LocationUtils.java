/*
 * Static helpers that check location permissions and whether device location is switched on, and
 * that open the system location settings screen.
 */
package net.fennora.sytaren.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * 定位相关功能代码类
 */
public class LocationUtils {

    public static final String[] LOCATION_PERMISSION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * 是否在6.0或之上
     */
    private static final boolean isMarshmallowOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * 是否授权定位
     */
    public static boolean hasLocationPermission(Context context) {
        // Both fine and coarse location must be granted; if either is missing the result is false.
        // Below Android 6.0, permissions are granted at install, so the result is true.
        if (isMarshmallowOrAbove) {
            for (String permission : LOCATION_PERMISSION) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 定位服务是否打开（6.0以下始终返回true）
     */
    public static boolean isLocationEnabled(Context context) {
        boolean enable = true;
        if (isMarshmallowOrAbove) {
            // On API 28 and above, LocationManager is asked directly. If the service is
            // unavailable, the result stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager lm = context.getSystemService(LocationManager.class);
                if (lm != null) {
                    enable = lm.isLocationEnabled();
                }
            } else {
                // Android 6.0 to 8.1 read the LOCATION_MODE secure setting. If the setting is
                // missing, the default OFF makes the result false.
                int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                }
                enable = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            }
        }
        return enable;
    }

    /**
     * 跳转到定位设置
     */
    public static void toLocationSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
