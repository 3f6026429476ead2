/*
 * Receives AMap navigation callbacks, logs them (often as JSON built by reflection over the
 * callback objects) and forwards most of them to the INaviDataManager given at construction.
 * Location and inner navi-info updates are throttled so that forwarded ones are more than 800 ms
 * apart, using two timestamps that onStartNavi resets to 0, and location speed is rescaled before
 * forwarding. Route results are logged with readable descriptions of their error code and route
 * type, and only non-null ones are forwarded. Init, stop, route notify, route selection, suggested
 * path change, GPS strength, congestion and backup path callbacks are only logged.
 */
package net.fennora.sytaren.navi.presenter;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.InnerNaviInfo;
import com.amap.api.navi.model.NaviCongestionInfo;
import com.amap.api.navi.model.NaviPath;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.fennora.sytaren.navi.presenter.inter.INaviDataManager;
import net.fennora.sytaren.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AMapNaviListenerImpl extends AMapNaviListenerAdapter {

    /**
     * Receives every forwarded callback; it is set once at construction and used without null
     * checks, so it must not be null.
     */
    private final INaviDataManager naviDataManager;

    /**
     * Time in milliseconds of the last forwarded location update. It starts at construction time,
     * so locations arriving within 800 ms of construction are dropped unless onStartNavi has
     * already set it to 0.
     */
    private long lastLocationTime = System.currentTimeMillis();

    /**
     * The same kind of throttle timestamp for inner navi-info updates, also reset to 0 by
     * onStartNavi.
     */
    private long lastNaviInfoTime = System.currentTimeMillis();

    AMapNaviListenerImpl(INaviDataManager naviDataManager) {
        this.naviDataManager = naviDataManager;
    }

    /**
     * 将一维数组转换为json数据
     *
     * @param objects obj一维数组
     * @return jsonArray数据
     */
    public static JSONArray getJsonArray(Object[] objects) {

        // Builds one reflected JSONObject per element, in order. Null or empty input gives an
        // empty array, and a null element becomes an empty object rather than being skipped.
        JSONArray jsonArray = new JSONArray();
        if (objects != null && objects.length > 0) {
            for (Object obj : objects) {
                JSONObject jsonObject = getJsonObject(obj);
                jsonArray.put(jsonObject);
            }
        }

        return jsonArray;
    }

    /**
     * 将对象转为JSONObject数据
     *
     * @param obj obj
     * @return JSONObject
     */
    public static JSONObject getJsonObject(Object obj) {
        JSONObject jsonObject = new JSONObject();
        // A null object serializes as {}, which is what the logging callbacks print for null
        // arguments.
        if (obj == null) {
            return jsonObject;
        }

        // Only fields declared by the runtime class itself are read here; inherited ones are
        // handled below, and only from the direct superclass.
        Field[] field = obj.getClass().getDeclaredFields(); //获取实体类的所有属性，返回Field数组

        for (Field field1 : field) {
            // Static fields are skipped so only per-instance state is written; setAccessible lets
            // private fields be read.
            if (!Modifier.isStatic(field1.getModifiers())) {
                field1.setAccessible(true);

                try {
                    Object value = field1.get(obj);
                    // Null values are left out, so the key is absent rather than JSON null.
                    if (value != null) {
                        // Array values are wrapped in a JSONArray so their elements, not the array
                        // reference, appear in the output.
                        if (value.getClass().isArray()) {
                            jsonObject.put(field1.getName(), new JSONArray(value));
                        } else {
                            jsonObject.put(field1.getName(), value);
                        }
                    }
                } catch (Exception e) {
                    // A field that cannot be read or put (for example a non-finite double, which
                    // JSONObject rejects) is printed and skipped, so one bad field does not lose
                    // the rest.
                    e.printStackTrace();
                }
            }
        }

        Class<?> superclass = obj.getClass().getSuperclass();
        // Stops when the direct superclass is absent or is Object (compared by simple name).
        // Deeper ancestors are never visited, so a class two levels down loses its grandparent's
        // fields.
        if (superclass == null || superclass.getSimpleName().equals("Object")) {
            return jsonObject;
        }

        Field[] field2 = superclass.getDeclaredFields();

        for (Field superField : field2) {
            if (!Modifier.isStatic(superField.getModifiers())) {
                superField.setAccessible(true);

                try {
                    // Superclass values are put without the null and array handling used above. A
                    // null value makes put drop the key, and a name also declared in the subclass
                    // is overwritten by the superclass value.
                    jsonObject.put(superField.getName(), superField.get(obj));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonObject;
    }

    @Override
    public void hideCross() {
        L.d("AMapNaviListenerImpl", "hideCross()->>");
        naviDataManager.onHideCross();

    }

    @Override
    public void hideLaneInfo() {
        L.d("AMapNaviListenerImpl", "hideLaneInfo()->>");
        naviDataManager.onHideLaneInfo();
    }

    @Override
    public void hideModeCross() {
        L.d("AMapNaviListenerImpl", "hideModeCross()->>");
        naviDataManager.onHideModeCross();
    }

    @Override
    public void onArriveDestination() {
        L.d("AMapNaviListenerImpl", "onArriveDestination()->>");
        naviDataManager.onArriveDestination();
    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult result) {
        // The result is serialized and annotated with readable descriptions only for the debug
        // log; a JSONException there is printed and does not stop the forward below.
        if (result != null) {
            try {
                JSONObject jsonObject = getJsonObject(result);
                jsonObject.put("errorCodeDesc", getErrorCodeDesc(result.getErrorCode()));
                jsonObject.put("calRouteTypeDesc", getCalcRouteTypeDesc(result.getCalcRouteType()));
                L.d("AMapNaviListenerImpl", "onCalculateRouteFailure() ->> " + jsonObject.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A null result is neither logged nor forwarded, so onRouteFailure only ever receives a
        // non-null result.
        if (result == null) {
            return;
        }

        naviDataManager.onRouteFailure(result);
    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
        if (result != null) {
            try {
                JSONObject jsonObject = getJsonObject(result);
                jsonObject.put("errorCodeDesc", getErrorCodeDesc(result.getErrorCode()));
                jsonObject.put("calRouteTypeDesc", getCalcRouteTypeDesc(result.getCalcRouteType()));
                L.d("AMapNaviListenerImpl", "onCalculateRouteSuccess() ->> " + jsonObject.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Every non-null successful result, whatever its calcRouteType, goes to
        // onPlanMultipleRoutesSuccess; null results are dropped.
        if (result == null) {
            return;
        }

        naviDataManager.onPlanMultipleRoutesSuccess(result);
    }

    @Override
    public void onEndEmulatorNavi() {
        L.d("AMapNaviListenerImpl", "onEndEmulatorNavi()->>");
        naviDataManager.onEmulatorNavigationFinish();
    }

    @Override
    public void onGetNavigationText(int type, String text) {
        // The label only feeds the log. An unlisted type leaves it empty, yet the type and text
        // are still forwarded unchanged.
        String typeText = "";
        switch (type) {
            case 2:
                typeText = "NAVI_START_TEXT(导航开始信息播报)";
                break;
            case 3:
                typeText = "NAVI_END_TEXT(导航结束信息播报)";
                break;
            case 4:
                typeText = "CUSTOM_TTS_TEXT(自定义语音播报)";
                break;
            case 5:
                typeText = "INTERRUPT_CURRENT(打断当前播报)";
                break;
            case 6:
                typeText = "NAVI_YAW(导航偏航提示播报)";
                break;
            case 1:
                typeText = "NAVIINFO_TEXT(导航中引导信息播报)";
                break;
            default:
                break;
        }
        L.d("AMapNaviListenerImpl", "onGetNavigationText()->>" + "type:" + typeText + " text:" + text);
        naviDataManager.onPlayNavigationText(type, text);
    }

    @Override
    public void onGpsSignalWeak(boolean ret) {
        L.d("AMapNaviListenerImpl", "onGpsSignalWeak()->> ret:" + ret);
        naviDataManager.onGpsSignalWeak(ret);
    }

    @Override
    public void onInitNaviFailure() {
        // Initialization outcomes are only logged; nothing is forwarded to the data manager.
        L.e("AMapNaviListenerImpl", "onInitNaviFailure()->>");
    }

    @Override
    public void onInitNaviSuccess() {
        L.d("AMapNaviListenerImpl", "onInitNaviSuccess()->>");
    }

    @Override
    public void onInnerNaviInfoUpdate(InnerNaviInfo innerNaviInfo) {
        if (innerNaviInfo == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        long lastTime = lastNaviInfoTime;
        long duration = currentTime - lastTime;
        // An update passes when lastTime is 0 (just after onStartNavi) or when more than 800 ms
        // have passed since the last forwarded one; other updates are dropped, not queued. E.g. if
        // one is forwarded at 1000 ms, a call at 1500 ms is dropped and one at 1801 ms is
        // forwarded.
        if (lastTime == 0 || duration > 800) {
            // The timestamp moves only when an update is forwarded, so a steady stream every 500
            // ms yields one forward about every 1000 ms.
            lastNaviInfoTime = currentTime;
            L.v("AMapNaviListenerImpl", "onInnerNaviInfoUpdate() -> " + getJsonObject(innerNaviInfo));
            naviDataManager.onNaviInfoUpdate(innerNaviInfo);
        }
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
        if (location == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        long lastTime = lastLocationTime;
        long duration = currentTime - lastTime;
        // Uses the same 800 ms throttle as onInnerNaviInfoUpdate but its own timestamp, so the two
        // streams are limited independently.
        if (lastTime == 0 || duration > 800) {
            lastLocationTime = currentTime;
            L.v("AMapNaviListenerImpl", "onLocationChange()->> " + getJsonObject(location));
            float speed = location.getSpeed();
            // Speeds up to 33 are rescaled as (speed - 3) * 1.1 and floored at 0; higher speeds
            // pass unchanged. E.g. 10 becomes 7.7, 2 becomes -1.1 and then 0, and 33 maps to
            // exactly 33, so there is no jump at the boundary.
            if (speed <= 33)
                speed = (float) ((speed - 3) * 1.1);
            if (speed < 0) speed = 0;
            // The adjusted speed is written back into the SDK's location object itself, so the
            // data manager and any other holder of that object see the altered value.
            location.setSpeed(speed);
            naviDataManager.onLocationChange(location);
        }
    }

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData notifyData) {

        // Route notifications are only logged; nothing is forwarded.
        L.d("AMapNaviListenerImpl", "onNaviRouteNotify()->> " + getJsonObject(notifyData));
    }

    @Override
    public void onPlayRing(int type) {
        L.d("AMapNaviListenerImpl", "onPlayRing()->>type:" + type);
        naviDataManager.onPlayRing(type);
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
        super.onReCalculateRouteForTrafficJam();
        L.d("AMapNaviListenerImpl", "onReCalculateRouteForTrafficJam()->>");
        naviDataManager.onReCalculateRouteForTrafficJam();
    }

    @Override
    public void onReCalculateRouteForYaw() {
        L.d("AMapNaviListenerImpl", "onReCalculateRouteForYaw()->>");
        naviDataManager.onReCalculateRouteForYaw();
    }

    @Override
    public void onSelectRouteId(int routeID) {
        L.d("AMapNaviListenerImpl", "onSelectRouteId()->> routeID: " + routeID);
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) {
        // Forwarded without logging or a null check, so infos may reach the data manager as null
        // or empty.
        naviDataManager.onServiceAreaUpdate(infos);
    }

    @Override
    public void onStartNavi(int type) {
        String info = "";
        // The label is used only for the log line; unlisted types log an empty label.
        switch (type) {
            case 1:
                info = "GPS";
                break;
            case 2:
                info = "EMULATOR";
                break;
            case 3:
                info = "CRUISE";
                break;
            case -1:
                info = "NONE";
                break;
            default:
                break;
        }
        L.d("AMapNaviListenerImpl", "onStartNavi() -->> naviType:" + info);
        // Resetting both throttle timestamps to 0 lets the first location and navi-info update
        // after each start through at once, however recently earlier ones were forwarded.
        lastLocationTime = lastNaviInfoTime = 0;
        naviDataManager.onStartNavigation(type);
    }

    @Override
    public void onStopNavi() {
        L.v("AMapNaviListenerImpl", "onStopNavi()->> ");
    }

    @Override
    public void onSuggestChangePath(long newPathID, long oldPathID, int saveTime, String roadName) {
        try {
            // Suggested path changes are only logged, built from the raw arguments; nothing is
            // forwarded.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("newPathID", newPathID);
            jsonObject.put("oldPathID", oldPathID);
            jsonObject.put("saveTime", saveTime);
            jsonObject.put("roadName", roadName);
            L.d("AMapNaviListenerImpl", "onSuggestChangePath()->> " + jsonObject.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrafficStatusUpdate() {
        naviDataManager.onTrafficStatusUpdate();
    }

    @Override
    public void onUpdateGpsSignalStrength(int gpsSignalStrength) {
        L.d("AMapNaviListenerImpl", "onUpdateGpsSignalStrength()->> gpsSignalStrength: " + gpsSignalStrength);
    }

    @Override
    public void onUpdateTmcStatus(NaviCongestionInfo naviCongestionInfo) {
        try {
            // Congestion info is only logged, pretty-printed with a two-space indent; its
            // JSONException is printed.
            L.d("AMapNaviListenerImpl", "onUpdateTmcStatus()->> " + getJsonObject(naviCongestionInfo).toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showCross(AMapNaviCross cross) {
        // Cross and lane info are reflected into JSON for the log before forwarding; a null
        // argument logs {} and is still forwarded.
        L.d("AMapNaviListenerImpl", "showCross()->> " + getJsonObject(cross));
        naviDataManager.onShowCross(cross);
    }

    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {
        L.d("AMapNaviListenerImpl", "showLaneInfo()->> " + getJsonObject(aMapLaneInfo));
        naviDataManager.onShowLaneInfo(aMapLaneInfo);
    }

    @Override
    public void showModeCross(AMapModelCross cross) {
        int length = 0;
        byte[] picBuff;
        // Only the length of picBuf1 is logged, not the image bytes. Length stays 0 when cross or
        // its buffer is null, and the cross is forwarded either way.
        if (cross != null && (picBuff = cross.getPicBuf1()) != null) {
            length = picBuff.length;
        }
        L.d("AMapNaviListenerImpl", "showModeCross()->> picBuf1.length: " + length);
        naviDataManager.onShowModeCross(cross);
    }

    @Override
    public void updateBackupPath(NaviPath[] backupPath) {
        try {
            // Backup paths are only logged, as pathId, allLength and allTime per path. Null or
            // empty input logs nothing, and nothing is forwarded in either case.
            if (backupPath != null && backupPath.length > 0) {
                JSONArray jsonArray = new JSONArray();
                for (NaviPath naviPath : backupPath) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("pathId", naviPath.getPathId());
                    jsonObject.put("allLength", naviPath.getAllLength());
                    jsonObject.put("allTime", naviPath.getAllTime());
                    jsonArray.put(jsonObject);
                }
                L.d("AMapNaviListenerImpl", "updateBackupPath()->> " + jsonArray.toString(2));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {
        L.d("AMapNaviListenerImpl", "updateCameraInfo aMapNaviCameraInfos()->> " + getJsonObject(aMapNaviCameraInfos));
        naviDataManager.updateCameraInfo(aMapNaviCameraInfos);
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo startCameraInfo, AMapNaviCameraInfo endCameraInfo,
                                         int i) {
        // Both camera infos are reflected for the log, with null ones shown as {}, then forwarded
        // along with the status value i unchanged.
        JSONObject startObject = getJsonObject(startCameraInfo);
        JSONObject endObject = getJsonObject(endCameraInfo);
        L.d("AMapNaviListenerImpl", "updateIntervalCameraInfo startCameraInfo()->> " + startObject + ", endCameraInfo ()->>" + endObject + ", status = " + i);
        naviDataManager.updateIntervalCameraInfo(startCameraInfo, endCameraInfo, i);
    }


    private static String getCalcRouteTypeDesc(int calcRouteType) {
        String calcRouteTypeDesc = null;

        // Any type not listed maps to ROUTE_TYPE_COMMON. Placing the default branch first does not
        // change this, since each case breaks, so the result is never null.
        switch (calcRouteType) {
            default:
                calcRouteTypeDesc = "ROUTE_TYPE_COMMON(直接算路)";
                break;
            case 7:
                calcRouteTypeDesc = "ROUTE_TYPE_DAMAGED_ROAD(道路关闭引起的重算)";
                break;
            case 6:
                calcRouteTypeDesc = "ROUTE_TYPE_LIMIT_LINE(道路限行引起的重算(车牌限行))";
                break;
            case 2:
                calcRouteTypeDesc = "ROUTE_TYPE_TMC(拥堵重算)";
                break;
            case 1:
                calcRouteTypeDesc = "ROUTE_TYPE_YAW(偏航重算)";
                break;
            case 200:
                calcRouteTypeDesc = "ROUTE_TYPE_PUSH_DATE(外部Push路线算路)";
                break;
            case 16:
                calcRouteTypeDesc = "ROUTE_TYPE_DISPATCH(交警调度请求路线)";
                break;
            case 14:
                calcRouteTypeDesc = "ROUTE_TYPE_MUTIROUTE_REQUEST(导航中请求多备选路线)";
                break;
            case 9:
                calcRouteTypeDesc = "ROUTE_TYPE_CHANGE_JNYPNT(行程点改变引起的重算)";
                break;
            case 10:
                calcRouteTypeDesc = "ROUTE_TYPE_UPDATE_CITY_DATA(城市数据更新引起的重算)";
                break;
            case 11:
                calcRouteTypeDesc = "ROUTE_TYPE_LIMIT_FOR_BID(限时禁行引起的重算)";
                break;
            case 12:
                calcRouteTypeDesc = "ROUTE_TYPE_MANUAL_REFRESH(主动刷新引起的重算)";
                break;
            case 3:
                calcRouteTypeDesc = "ROUTE_TYPE_CHANGE_STRATEGE(更改算路策略)";
                break;
            case 4:
                calcRouteTypeDesc = "ROUTE_TYPE_PARALLEL_ROAD(平行路切换引起的重算)";
                break;
        }
        return calcRouteTypeDesc;
    }

    private static String getErrorCodeDesc(int errorCode) {
        // Unlisted codes yield an empty string, so the errorCodeDesc log field is present but
        // blank.
        String errorCodeDesc = "";

        switch (errorCode) {
            case 2:
                errorCodeDesc = "ERROR_CONNECTION(网络超时或网络失败)";
                break;
            case 3:
                errorCodeDesc = "ERROR_STARTPOINT(起点错误)";
                break;
            case 6:
                errorCodeDesc = "ERROR_ENDPOINT(终点错误)";
                break;
            case 7:
                errorCodeDesc = "ERROR_ENCODER(算路服务端编码失败)";
                break;
            case 8:
                errorCodeDesc = "ERROR_PREVIEW(路径数据缺乏预览数据)";
                break;
            case 9:
                errorCodeDesc = "ERROR_BUF(Buf数据格式错误)";
                break;
            case 10:
                errorCodeDesc = "ERROR_NOROADFORSTARTPOINT(起点没有找到道路)";
                break;
            case 11:
                errorCodeDesc = "ERROR_NOROADFORENDPOINT(终点没有找到道路)";
                break;
            case 12:
                errorCodeDesc = "ERROR_NOROADFORWAYPOINT(途径点没有找到道路)";
                break;
            case 20:
                errorCodeDesc = "ERROR_DISTANCE(起点/终点/途经点的距离太长(驾车距离>6000km，步行距离>100km，骑行距离>1200km))";
                break;
            case 21:
                errorCodeDesc = "ERROR_WAYPOINT(途经点错误)";
                break;
            case 2999:
                errorCodeDesc = "NEWER_PLANNING_TASK_WORKING(有新的独立算路任务在进行中导致本次独立算路失败)";
                break;
            case 13:
                errorCodeDesc = "INVALID_USER_KEY(用户key非法或过期（请检查key是否正确）)";
                break;
            case 22:
                errorCodeDesc = "INVALID_USER_SCODE(MD5安全码未通过验证,需要开发者判定key绑定的SHA1,package是否与sdk包里的一致)";
                break;
            case 26:
                errorCodeDesc = "OVER_DIRECTION_RANGE(使用路径规划服务接口时可能出现该问题，路线计算失败，通常是由于道路起点和终点距离过长导致)";
                break;
            case 17:
                errorCodeDesc = "OVER_QUOTA(请求超出配额)";
                break;
            case 18:
                errorCodeDesc = "INVALID_PARAMS(请求参数非法)";
                break;
            case 19:
                errorCodeDesc = "UNKNOWN_ERROR(未知错误(可能是由于连接的网络无法访问外网))";
                break;
            case 24:
                errorCodeDesc = "USERKEY_PLAT_NOMATCH(请求中使用的key与绑定平台不符，例如：开发者申请的是js api的key，却用来调web服务接口)";
                break;
            case 23:
                errorCodeDesc = "ACCESS_TOO_FREQUENT(单位时间内访问过于频繁)";
                break;
            case 25:
                errorCodeDesc = "OUT_OF_SERVICE(使用路径规划服务接口时可能出现该问题，规划点（包括起点、终点、途经点）不在中国陆地范围内)";
                break;
            case 4:
                errorCodeDesc = "ERROR_PROTOCOL(请求协议非法)";
                break;
            case 28:
                errorCodeDesc = "ERROR_NAVI_PARAMS(调用直接导航 没有算路 参数错误，缺失有效的导航路径，无法开始导航)";
                break;
            case 29:
                errorCodeDesc = "MISMATCH_WITH_NAVIGATION(路径规划与当前导航状态不匹配)";
                break;
        }
        return errorCodeDesc;
    }
}
