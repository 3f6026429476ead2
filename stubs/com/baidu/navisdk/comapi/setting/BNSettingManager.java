// Stand-in for the Baidu navigation SDK (not served): keeps its settings, here the mini map licence flag.
package com.baidu.navisdk.comapi.setting;

public class BNSettingManager {
    private static volatile boolean miniMapLicense;

    public static void setMiniMapLicense(boolean licensed) {
        miniMapLicense = licensed;
    }

    public static boolean getMiniMapLicense() {
        return miniMapLicense;
    }
}
