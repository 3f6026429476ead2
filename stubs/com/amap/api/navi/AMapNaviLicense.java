// Stand-in for the licence calls that the vendor's AMap build adds to AMapNavi (setupLicense,
// unBindDeviceLicense, setLicenseNativeLibLog); the served navi-3dmap jar lacks them. They stand
// for AMap's licence server, so binding always fails and unbinding too, answered on the main thread.
package com.amap.api.navi;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.enums.AMapLicenseState;

public final class AMapNaviLicense {
    public static final int CODE_REFUSED = 1;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface LicenseListener {
        void onResult(AMapLicenseState state, int code, String message);
    }

    private AMapNaviLicense() {
    }

    public static void setLicenseNativeLibLog(AMapNavi navi, boolean enable) {
    }

    public static void setupLicense(AMapNavi navi, String deviceId, String userId, LicenseListener listener) {
        if (listener != null) {
            MAIN.post(() -> listener.onResult(AMapLicenseState.BIND_FAIL, CODE_REFUSED, "licence refused"));
        }
    }

    public static void unBindDeviceLicense(AMapNavi navi, String deviceId, LicenseListener listener) {
        if (listener != null) {
            MAIN.post(() -> listener.onResult(AMapLicenseState.UNBIND_FAIL, CODE_REFUSED, "licence refused"));
        }
    }
}
