/*
 * Reads Wi-Fi and hotspot state from the application's WifiManager and switches Wi-Fi on or off.
 * Each method treats a missing manager as off or does nothing. The hotspot check calls a hidden
 * WifiManager method by reflection and reports false when that fails.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Wi-Fi 与热点状态
 */
public class WifiUtls {
    private static final String TAG = "WifiUtls";

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Wi-Fi 已打开
     */
    public static boolean isWifiTurnedOn(Context context) {
        WifiManager manager = wifiManager(context);
        // Stricter than isWifiEnabled(): the ENABLING transition counts as off here.
        return manager != null && manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * Wi-Fi 已打开或正在打开
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager manager = wifiManager(context);
        if (manager == null) {
            return false;
        }
        int state = manager.getWifiState();
        return state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING;
    }

    @SuppressWarnings("deprecation")
    public static void turnOnWifi(Context context) {
        WifiManager manager = wifiManager(context);
        if (manager != null) {
            // The boolean result is ignored; on recent Android releases the call returns false for
            // ordinary apps and Wi-Fi stays as it was.
            manager.setWifiEnabled(true);
        }
    }

    @SuppressWarnings("deprecation")
    public static void turnOffWifi(Context context) {
        WifiManager manager = wifiManager(context);
        if (manager != null) {
            manager.setWifiEnabled(false);
        }
    }

    /**
     * 手机热点是否打开（WifiManager 的隐藏接口 isWifiApEnabled）
     */
    public static boolean isWifiApOpen(Context context) {
        WifiManager manager = wifiManager(context);
        if (manager == null) {
            return false;
        }
        try {
            Method method = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            // Unboxes the Boolean result; any reflection failure, including a missing method,
            // lands in the catch and reads as closed.
            return (Boolean) method.invoke(manager);
        } catch (Exception e) {
            L.w(TAG, "isWifiApOpen() " + e);
            return false;
        }
    }

    /**
     * 当前连接的 Wi-Fi 频率（MHz），未连接为 -1
     */
    public static int getConnectedWifiFrenquenfy(Context context) {
        WifiManager manager = wifiManager(context);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        // getNetworkId() is -1 when not connected, so 5180 means a connected 5 GHz channel and -1
        // means no connection.
        return info == null || info.getNetworkId() == -1 ? -1 : info.getFrequency();
    }
}
