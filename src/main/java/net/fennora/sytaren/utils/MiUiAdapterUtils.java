/*
 * Decides whether to show the hint about allowing background network access and opens this app's
 * details settings page. adapterMiui13ForEc reports true only when the manufacturer matches the
 * checked name, ignoring case, and the parsed ro.miui.ui.version.name is 13 or higher. The
 * listener is called synchronously in either case.
 */
package net.fennora.sytaren.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * MIUI 13 起会限制后台应用联网，连接车机前提示用户在应用设置中允许
 */
public class MiUiAdapterUtils {
    private static final String TAG = "MiUiAdapterUtils";

    /**
     * Tells the listener whether the hint is needed: on a Xiaomi phone with MIUI 13 or later.
     */
    public static void adapterMiui13ForEc(OnShowOpenSettingListener listener) {
        boolean show = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && miuiVersion() >= 13;
        listener.showOpenSetting(show);
    }

    /**
     * 打开本应用的详情设置页
     */
    public static void goOpenSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        try {
            // Caught so that a missing settings activity does not crash the caller.
            activity.startActivity(intent);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * "V130" style system property ro.miui.ui.version.name as a number, 0 when absent.
     */
    private static int miuiVersion() {
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure on
            // the way gives 0.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            String name = (String) get.invoke(null, "ro.miui.ui.version.name", "");
            if (name != null && name.startsWith("V") && name.length() > 1) {
                // Keeps the digits after V up to the first non-digit; e.g. V130 gives 130, which
                // is divided by 10 to 13, V12.5 gives 12, and Vx fails parsing and returns 0.
                String digits = name.substring(1).replaceAll("\\D.*", "");
                int value = Integer.parseInt(digits);
                return value >= 100 ? value / 10 : value;
            }
        } catch (Exception e) {
            L.w(TAG, "miuiVersion() " + e);
        }
        return 0;
    }

    public interface OnShowOpenSettingListener {
        void showOpenSetting(boolean isShow);
    }
}
