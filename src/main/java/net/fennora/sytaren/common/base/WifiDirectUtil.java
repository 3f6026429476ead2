/*
 * Decides whether Wi-Fi Direct may be used, based on a persisted boolean stored under
 * "wifi_direct_check_5g". If that flag is false or unset, it is always allowed. If it is true, it
 * is allowed only when the device reports 5 GHz support.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class WifiDirectUtil {
    public static boolean isEnable() {
        boolean enable = false;
        if (!SpUtil.getBoolean(MainApplication.getInstance(), "wifi_direct_check_5g", false)) {
            enable = true;
            L.d("WifiDirectUtil", "no need to check 5g support");
        } else {
            // 需要检查 5G 是否支持
            enable = support5G();
            L.d("WifiDirectUtil", "isEnable:" + enable);
        }
        return enable;
    }

    public static void setCheckState(boolean needCheck) {
        L.d("WifiDirectUtil", "setCheckState:" + needCheck);
        SpUtil.put(MainApplication.getInstance(), "wifi_direct_check_5g", needCheck);

    }

    public static boolean getCheckState() {
        boolean needCheck = SpUtil.getBoolean(MainApplication.getInstance(), "wifi_direct_check_5g", false);
        L.d("WifiDirectUtil", "getCheckState:" + needCheck);
        return needCheck;
    }

    /**
     * Asks WifiManager whether the 5 GHz band is supported.
     */
    public static boolean support5G() {
        WifiManager wifi = (WifiManager) MainApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        boolean support5G = false;
        // is5GHzBandSupported exists only from API 21. Below that, or with no Wi-Fi service, this
        // returns false, so isEnable returns false whenever checking is on.
        if (wifi != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            support5G = wifi.is5GHzBandSupported();
        }
        L.d("WifiDirectUtil", "sdk:" + Build.VERSION.SDK_INT + ", support5G:" + support5G);
        return support5G;
    }
}
