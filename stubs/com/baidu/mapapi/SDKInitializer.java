// Stand-in for the Baidu map SDK (not served): its start-up. The real SDK loads a native engine; this keeps the settings only.
package com.baidu.mapapi;

import android.content.Context;

import com.baidu.mapapi.common.BaiduMapSDKException;

public class SDKInitializer {
    private static boolean agreePrivacy;
    private static boolean initialized;
    private static CoordType coordType = CoordType.BD09LL;

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    /**
     * Throws while privacy consent is missing, as the SDK does.
     */
    public static void initialize(Context context) {
        if (!agreePrivacy) {
            throw new BaiduMapSDKException("privacy agreement is required before initialize");
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }

    public static CoordType getCoordType() {
        return coordType;
    }
}
