/*
 * Holds a static block that, when a licensed AMap package is on the class path, sets the reflect
 * utility's package prefix, resource class name and cross resource, and logs whether the package
 * was found.
 */
package net.fennora.sytaren.navi.utils;

import com.amap.api.reflect.AMapReflectUtil;
import com.baidu.bmfmap.R;

import net.fennora.sytaren.utils.L;

public class CFMOTOAMapLicenseUtil {

    // Points AMapReflectUtil at the licensed AMap SDK classes when that package is present.
    static {
        try {
            Class.forName("com.amap.apis.utils.core.license.LicenseManager");
            AMapReflectUtil.setPackagePrefix("com.amap.api.col.3nsl.");
            AMapReflectUtil.setResourcesUtilClassName("ig");
            AMapReflectUtil.setModelCrossRes(R.drawable.bn_bg_rg_remain_stall_item_second_progress);
            L.d("CFMOTOAMapLicenseUtil", "support amap 1.40 cfmoto package");
        } catch (ClassNotFoundException exception) {
            L.e("CFMOTOAMapLicenseUtil", "not support new cfmoto moto navi");
        }
    }

    /**
     * Does nothing but log; calling it forces the static block to run on first use.
     */
    public static void init() {
        L.e("CFMOTOAMapLicenseUtil", "init");
    }

}
