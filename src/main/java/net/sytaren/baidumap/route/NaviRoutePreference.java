/*
 * Stores the route preference string through SpUtil under one key and maps it to the integer value
 * routePlan takes. setPreference stores only the eight Preference constants and throws otherwise;
 * getPreference falls back to DEFAULT when nothing is stored.
 */
package net.sytaren.baidumap.route;

import android.content.Context;

import net.sytaren.baidumap.utils.SpUtil;

class NaviRoutePreference {
    private static final String SP_KEY = "bd_route_preference";

    public static void setPreference(Context context, @BdRoutePlanManager.Preference String preference) {
        // A null string throws NullPointerException from the switch itself.
        switch (preference) {
            case BdRoutePlanManager.Preference.DEFAULT:
            case BdRoutePlanManager.Preference.NOTOLL:
            case BdRoutePlanManager.Preference.AVOID_TRAFFIC_JAM:
            case BdRoutePlanManager.Preference.TIME_FIRST:
            case BdRoutePlanManager.Preference.NOHIGHWAY:
            case BdRoutePlanManager.Preference.DISTANCE_FIRST:
            case BdRoutePlanManager.Preference.ROAD_FIRST:
            case BdRoutePlanManager.Preference.ECONOMIC_ROUTE:
                SpUtil.put(context, SP_KEY, preference);
                break;
            default:
                throw new RuntimeException("preference 无效! , preference = " + preference);
        }
    }

    @BdRoutePlanManager.Preference
    public static String getPreference(Context context) {
        // Returns DEFAULT when nothing is stored.
        return SpUtil.getString(context, SP_KEY, BdRoutePlanManager.Preference.DEFAULT);
    }

    /**
     * Each constant maps to a distinct power of two, for example NOTOLL to 8; an unknown stored
     * string throws, and getBdRoutePreference passes that on.
     */
    public static int toBDPreference(@BdRoutePlanManager.Preference String preference) {
        switch (preference) {
            case BdRoutePlanManager.Preference.DEFAULT:
                //推荐路线
                return 1;
            case BdRoutePlanManager.Preference.NOTOLL:
                // 避免收费
                return 8;
            case BdRoutePlanManager.Preference.AVOID_TRAFFIC_JAM:
                //躲避拥堵
                return 16;
            case BdRoutePlanManager.Preference.TIME_FIRST:
                // 最短时间
                return 256;
            case BdRoutePlanManager.Preference.NOHIGHWAY:
                // 不走高速
                return 4;
            case BdRoutePlanManager.Preference.DISTANCE_FIRST:
                //最短距离
                return 128;
            case BdRoutePlanManager.Preference.ROAD_FIRST:
                //高速优先
                return 512;
            case BdRoutePlanManager.Preference.ECONOMIC_ROUTE:
                //经济模式
                return 1024;
            default:
                throw new RuntimeException("preference 无效! , preference = " + preference);
        }
    }


}
