/*
 * Receives turn-by-turn navigation events from the Baidu navigation SDK by extending its
 * IBNaviListener, then passes each event on to every registered NaviDataInterface. Each SDK
 * override logs its arguments and calls the public callback_ method for the same event, which
 * loops over the outputs in the order they were added. The callback_ methods can also be called
 * directly to push an event without the SDK. Along the way, SDK enums become small ints, some SDK
 * objects become JSON strings or app model objects, and guide and lane data live in fields reused
 * from one event to the next. An output must be added with addDataOutputInterface before an event
 * in order to receive it.
 */
package net.sytaren.baidumap.inter;

import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.baidu.navisdk.adapter.IBNaviListener;
import com.baidu.navisdk.adapter.struct.BNHighwayInfo;
import com.baidu.navisdk.adapter.struct.BNRoadCondition;
import com.baidu.navisdk.adapter.struct.BNavLineItem;
import com.baidu.navisdk.adapter.struct.BNaviInfo;
import com.baidu.navisdk.adapter.struct.BNaviLocation;
import com.baidu.navisdk.adapter.struct.GuidePanelMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.communication.NaviDataInterface;
import net.sytaren.baidumap.model.BNavLineInfo;
import net.sytaren.baidumap.model.BNaviGuideInfo;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

/**
 * Holds no lock of its own, so each output runs on whichever thread delivered the event to this
 * listener.
 */
public class BdMpaNaviInfoCallBack extends IBNaviListener {

    private final String TAG = "BdMpaNaviInfoCallBack";

    /**
     * A copy-on-write list, so each for-each loop below walks a snapshot. An output added or
     * removed while an event is being delivered takes effect from the next event.
     */
    private List<NaviDataInterface> interfaces = new CopyOnWriteArrayList<>();
    /**
     * One guide model is reused for every guide update. convertGuideInfo creates it on first use
     * and never resets it, so a field not set by the latest event keeps its earlier value.
     */
    private BNaviGuideInfo mBNaviGuideInfo = null;
    /**
     * The same list object is cleared and refilled by lane updates and handed to outputs. An
     * output that keeps the reference therefore sees later lane changes as well.
     */
    private List<BNavLineInfo> bNavLineItems = new ArrayList<>();

    /**
     * Only logs; outputs are attached afterwards with addDataOutputInterface.
     */
    public BdMpaNaviInfoCallBack() {
        L.d(TAG, "BdMpaNaviInfoCallBack init");
    }

    /**
     * Skips an output already in the list (by equals), so registering it twice does not deliver
     * each event twice.
     */
    public void addDataOutputInterface(NaviDataInterface dataInterface) {
        if (!interfaces.contains(dataInterface)) {
            L.d(TAG, "addDataOutputInterface: " + dataInterface);
            interfaces.add(dataInterface);
        }
    }

    /**
     * Removing an output that was never added leaves the list unchanged.
     */
    public void removeDataOutputInterface(NaviDataInterface dataInterface) {
        L.d(TAG, "removeDataOutputInterface: " + dataInterface);
        interfaces.remove(dataInterface);
    }

    /**
     * Each override from here on logs and delegates to its callback_ twin. Any conversion of the
     * SDK values happens in the callback_ method, except where a comment says otherwise.
     */
    @Override
    public void onRoadNameUpdate(String s) {
        L.d(TAG, "onRoadNameUpdate: name = " + s);
        callback_onRoadNameUpdate(s);
    }

    /**
     * Both values are ints, so order matters: the first is logged and forwarded as remaining
     * distance, the second as remaining time.
     */
    @Override
    public void onRemainInfoUpdate(int i, int i1) {
        L.d(TAG, "onRemainInfoUpdate: remainDistance = " + i + "  remainTime = " + i1);
        callback_onRemainInfoUpdate(i, i1);
    }

    /**
     * Both arrays go on unchanged; the callback treats the first as via-point distances and the
     * second as remaining times.
     */
    @Override
    public void onViaListRemainInfoUpdate(int[] ints, int[] ints1) {
        L.d(TAG, "onViaListRemainInfoUpdate: ints = " + Arrays.toString(ints) + " ints1 = " + Arrays.toString(ints1));
        callback_onViaListRemainInfoUpdate(ints, ints1);
    }

    /**
     * Reaches the outputs only when guidePanelMessage is not null; callback_onGuideInfoUpdate
     * drops the event otherwise.
     */
    @Override
    public void onGuideInfoUpdate(BNaviInfo bNaviInfo, GuidePanelMessage guidePanelMessage) {
        L.d(TAG, "onGuideInfoUpdate: [bNaviInfo] " + GsonUtils.toJson(bNaviInfo)  + " ,guidePanelMessage:" +guidePanelMessage);
        callback_onGuideInfoUpdate(bNaviInfo, guidePanelMessage);
    }

    /**
     * The raw SDK action is passed on; the SHOW, UPDATE and HIDE int mapping is done in the
     * callback.
     */
    @Override
    public void onHighWayInfoUpdate(Action action, BNHighwayInfo bnHighwayInfo) {
        L.d(TAG, "onHighWayInfoUpdate: [action, bnHighwayInfo] " + action + "," + bnHighwayInfo);
        callback_onHighWayInfoUpdate(action, bnHighwayInfo);
    }

    /**
     * The log line carries no values here; all four arguments still go to the callback.
     */
    @Override
    public void onFastExitWayInfoUpdate(Action action, String s, int var, String s1) {
        L.d(TAG, "onFastExitWayInfoUpdate: [action, s, var, s1] ");
        callback_onFastExitWayInfoUpdate(action, s, var, s1);
    }

    /**
     * Of the seven SDK values, only the first six go on. The SpannableStringBuilder is logged and
     * then dropped.
     */
    @Override
    public void onEnlargeMapUpdate(Action action, View view, String s, int i, String s1, Bitmap bitmap, SpannableStringBuilder spannableStringBuilder) {
        L.d(TAG, "onEnlargeMapUpdate action=" + action + " ,remainDistance=" + s + " ,progress=" + i
                + ", roadName=" + s1 + " ,spannableStringBuilder=" + spannableStringBuilder);
        callback_onEnlargeMapUpdate(action,view,s,i,s1,bitmap);
    }

    @Override
    public void onDayNightChanged(DayNightMode dayNightMode) {
        L.d(TAG, "onDayNightChanged: [dayNightMode] ");
        callback_onDayNightChanged(dayNightMode);
    }

    /**
     * The progress value and the SDK's road condition list are forwarded as given.
     */
    @Override
    public void onRoadConditionInfoUpdate(double var, List<BNRoadCondition> bnRoadConditions) {
        L.d(TAG, "onRoadConditionInfoUpdate: [progress, items] progress=" + var);
        callback_onRoadConditionInfoUpdate(var,bnRoadConditions);
    }

    @Override
    public void onMainSideBridgeUpdate(int i) {
        L.d(TAG, "onMainSideBridgeUpdate: [type] ");
        callback_onMainSideBridgeUpdate(i);
    }

    /**
     * The log shows size 0 for a null list, and the callback then treats null like an empty list.
     */
    @Override
    public void onLaneInfoUpdate(Action action, List<BNavLineItem> list) {
        L.d(TAG, "onLaneInfoUpdate: [action, list] action=" + action + " , size=" + (list != null ? list.size() : 0));
        callback_onLaneInfoUpdate(action,list);
    }

    @Override
    public void onSpeedUpdate(int i, int i1) {
        L.d(TAG, "onSpeedUpdate: [speed, speedLimit] ");
        callback_onSpeedUpdate(i,i1);
    }

    @Override
    public void onOverSpeed(int var, int i1) {
        L.d(TAG, "onOverSpeed: [var, i1] ");
        callback_onOverSpeed(var,i1);
    }

    @Override
    public void onArriveDestination() {
        L.d(TAG, "onArriveDestination: [] ");
        callback_onArriveDestination();
    }

    @Override
    public void onArrivedWayPoint(int var) {
        L.d(TAG, "onArrivedWayPoint: [var] ");
        callback_onArrivedWayPoint(var);
    }

    /**
     * The SDK location object is turned into a JSON string in the callback, not here.
     */
    @Override
    public void onLocationChange(BNaviLocation bNaviLocation) {
        L.d(TAG, "onLocationChange: [bNaviLocation] ");
        callback_onLocationChange(bNaviLocation);
    }

    /**
     * The MapStateMode enum is reduced to an int in the callback.
     */
    @Override
    public void onMapStateChange(MapStateMode mapStateMode) {
        L.d(TAG, "onMapStateChange: [mapStateMode] ");
        callback_onMapStateChange(mapStateMode);
    }

    @Override
    public void onStartYawing(String s) {
        L.d(TAG, "onStartYawing: [s] ");
        callback_onStartYawing(s);
    }

    @Override
    public void onYawingSuccess() {
        L.d(TAG, "onYawingSuccess: [] ");
        callback_onYawingSuccess();
    }

    @Override
    public void onYawingArriveViaPoint(int var) {
        L.d(TAG, "onYawingArriveViaPoint: [var] ");
        callback_onYawingArriveViaPoint(var);
    }

    @Override
    public void onNotificationShow(String s) {
        L.d(TAG, "onNotificationShow: [s] ");
        callback_onNotificationShow(s);
    }

    @Override
    public void onHeavyTraffic() {
        L.d(TAG, "onHeavyTraffic: [] ");
        callback_onHeavyTraffic();
    }

    /**
     * The bridge is told through notifyNaviStatus(false) before any output hears of the end.
     * Calling callback_onNaviGuideEnd directly skips that step.
     */
    @Override
    public void onNaviGuideEnd() {
        L.d(TAG, "onNaviGuideEnd: [] ");
        EngineBaiduBridge.getImpl().notifyNaviStatus(false);
        callback_onNaviGuideEnd();
    }

    @Override
    public void onMainRouteChange(int var) {
        L.d(TAG, "onMainRouteChange: [var] ");
        callback_onMainRouteChange(var);
    }

    @Override
    public void onPreferChanged(int var) {
        L.d(TAG, "onPreferChanged: [var] ");
        callback_onPreferChanged(var);
    }

    @Override
    public void onGuideModeChanged(int var) {
        L.d(TAG, "onGuideModeChanged: [var] ");
        callback_onGuideModeChanged(var);
    }

    @Override
    public void onGuideViewModeChanged(int var) {
        L.d(TAG, "onGuideViewModeChanged: [var] ");
        callback_onGuideViewModeChanged(var);
    }

    /**
     * Unlike most overrides here, this one logs the actual value.
     */
    @Override
    public void onVoiceModeChanged(int var) {
        L.d(TAG, "onVoiceModeChanged: [var] " + var);
        callback_onVoiceModeChanged(var);
    }

    @Override
    public void onDiyVoiceModeChanged(int var) {
        L.d(TAG, "onDiyVoiceModeChanged: [var] ");
        callback_onDiyVoiceModeChanged(var);
    }

    @Override
    public void onFullViewModeChanged(int var) {
        L.d(TAG, "onFullViewModeChanged: [var] ");
        callback_onFullViewModeChanged(var);
    }

    /**
     * The boolean overrides from here on pass their flag on without any change.
     */
    @Override
    public void onAutoScaleChanged(boolean b) {
        L.d(TAG, "onAutoScaleChanged: [b] ");
        callback_onAutoScaleChanged(b);
    }

    @Override
    public void onRoadEnlargeViewChanged(boolean b) {
        L.d(TAG, "onRoadEnlargeViewChanged: [b] ");
        callback_onRoadEnlargeViewChanged(b);
    }

    @Override
    public void onCarLogoToEndRedLineChanged(boolean b) {
        L.d(TAG, "onCarLogoToEndRedLineChanged: [b] ");
        callback_onCarLogoToEndRedLineChanged(b);
    }

    /**
     * Forwards the road name unchanged to each output.
     */
    public void callback_onRoadNameUpdate(String name){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onRoadNameUpdate(name);
        }
    }

    /**
     * Order of arguments is kept as received: distance first, then time.
     */
    public void callback_onRemainInfoUpdate(int remainDistance, int remainTime){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onRemainInfoUpdate(remainDistance, remainTime);
        }
    }

    /**
     * The same array objects reach every output, since nothing is copied.
     */
    public void callback_onViaListRemainInfoUpdate(int[] viaDistance, int[] remainTime){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onViaListRemainInfoUpdate(viaDistance, remainTime);
        }
    }

    /**
     * Copies road name, distance and turn icons from the SDK objects into the shared
     * mBNaviGuideInfo and returns that same instance. A null bNaviInfo skips the first block, so
     * only the panel icon changes. An empty turnIconName or a null turnIcon leaves the earlier
     * value in place.
     */
    private BNaviGuideInfo convertGuideInfo(BNaviInfo bNaviInfo, GuidePanelMessage guidePanelMessage){
        if(mBNaviGuideInfo == null){
            mBNaviGuideInfo = new BNaviGuideInfo();
        }
        if(null != bNaviInfo) {
            mBNaviGuideInfo.setRoadName(bNaviInfo.getRoadName());
            mBNaviGuideInfo.setDistance(bNaviInfo.getDistance());
            String turnIconName = bNaviInfo.getTurnIconName();
            if (!TextUtils.isEmpty(turnIconName)) {
                // replaceAll takes a regular expression, so the dot in .png matches any single
                // character. For example, arrow_left.png becomes arrow_left.
                turnIconName = turnIconName.replaceAll(".png", "");
                mBNaviGuideInfo.setTurnIconName(turnIconName);
            }
            if (bNaviInfo.turnIcon != null) {
                mBNaviGuideInfo.setTurnIconMu(bNaviInfo.turnIcon);
            }
        }

        // The panel icon is set on every call that gets this far, since callback_onGuideInfoUpdate
        // never passes a null panel message.
        if(guidePanelMessage != null){
            mBNaviGuideInfo.setTurnIcon(guidePanelMessage.getIcon());
        }
        return mBNaviGuideInfo;
    }


    /**
     * Drops the whole update, including bNaviInfo, when the panel message is null.
     * convertGuideInfo runs once per output inside the loop, so every output gets the same object,
     * refilled with the same data each time.
     */
    public void callback_onGuideInfoUpdate(BNaviInfo naviInfo, GuidePanelMessage guidePanelMessage){
        if(null == guidePanelMessage){
            L.e(TAG, "callback_onGuideInfoUpdate: guidePanelMessage==NULL");
            return;
        }
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onGuideInfoUpdate(convertGuideInfo(naviInfo,guidePanelMessage));
        }
    }

    /**
     * Maps the SDK action to an int: SHOW is 0, UPDATE 1, HIDE 2. Any other action, or null, keeps
     * the starting 0 and so looks like SHOW. The highway info goes out as a JSON string built by
     * GsonUtils.
     */
    public void callback_onHighWayInfoUpdate(Action action, BNHighwayInfo highwayInfo){
        int type = 0;
        if (action == Action.SHOW) {
            type = 0;
        } else if (action == Action.UPDATE) {
            type = 1;
        } else if (action == Action.HIDE) {
            type = 2;
        }
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onHighWayInfoUpdate(type,GsonUtils.toJson(highwayInfo));
        }
    }

    /**
     * Uses the same action mapping as the highway update; icon, distance and exit name pass
     * through unchanged.
     */
    public void callback_onFastExitWayInfoUpdate(Action action, String icon, int remainDistance, String exitName){
        int type = 0;
        if (action == Action.SHOW) {
            type = 0;
        } else if (action == Action.UPDATE) {
            type = 1;
        } else if (action == Action.HIDE) {
            type = 2;
        }
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onFastExitWayInfoUpdate(type,icon,remainDistance,exitName);
        }
    }

    /**
     * Same mapping of SHOW 0, UPDATE 1, HIDE 2. The view and bitmap references are handed on as
     * they are, so the outputs share those objects with the SDK.
     */
    public void callback_onEnlargeMapUpdate(Action action, View view, String remainDistance,
                                           int progress, String roadName, Bitmap bitmap){
        int type = 0;
        if (action == Action.SHOW) {
            type = 0;
        } else if (action == Action.UPDATE) {
            type = 1;
        } else if (action == Action.HIDE) {
            type = 2;
        }
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onEnlargeMapUpdate(type, view, remainDistance, progress, roadName, bitmap);
        }
    }

    /**
     * DAY becomes 0, and every other mode, null included, becomes 1.
     */
    public void callback_onDayNightChanged(DayNightMode dayNightMode){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onDayNightChanged(dayNightMode == DayNightMode.DAY ? 0 : 1);
        }
    }

    /**
     * Passes the SDK's own road condition list through without copying it.
     */
    public void callback_onRoadConditionInfoUpdate(double progress, List<BNRoadCondition> items){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onRoadConditionInfoUpdate(progress,items);
        }
    }

    /**
     * The bridge type int is forwarded unchanged.
     */
    public void callback_onMainSideBridgeUpdate(int type){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onMainSideBridgeUpdate(type);
        }
    }

    /**
     * A non-empty list replaces the stored lanes with BNavLineInfo wrappers. A null or empty list
     * leaves them as they were, so a HIDE with no items, for example, sends type 2 along with the
     * last lanes shown. Type uses the same SHOW 0, UPDATE 1, HIDE 2 mapping.
     */
    public void callback_onLaneInfoUpdate(Action action, List<BNavLineItem> bNavLineItem){
        int type = 0;
        if (action == Action.SHOW) {
            type = 0;
        } else if (action == Action.UPDATE) {
            type = 1;
        } else if (action == Action.HIDE) {
            type = 2;
        }
        if(bNavLineItem != null && bNavLineItem.size() != 0) {
            bNavLineItems.clear();
            for (BNavLineItem lineItem : bNavLineItem) {
                bNavLineItems.add(new BNavLineInfo(lineItem));
            }
        }
        // Every output receives the shared bNavLineItems list, not a copy of it.
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onLaneInfoUpdate(type,bNavLineItems);
        }
    }

    /**
     * Speed and speed limit go out in the order received; over-speed below works the same way.
     */
    public void callback_onSpeedUpdate(int speed, int speedLimit){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onSpeedUpdate(speed, speedLimit);
        }
    }

    public void callback_onOverSpeed(int speed, int speedLimit){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onOverSpeed(speed, speedLimit);
        }
    }

    /**
     * Carries no data; each output is just told the destination was reached.
     */
    public void callback_onArriveDestination(){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onArriveDestination();
        }
    }

    /**
     * The way-point index is forwarded exactly as the SDK gave it.
     */
    public void callback_onArrivedWayPoint(int index){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onArrivedWayPoint(index);
        }
    }

    /**
     * The location goes out as a JSON string rather than as the SDK object.
     */
    public void callback_onLocationChange(BNaviLocation location){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onLocationChange(GsonUtils.toJson(location));
        }
    }

    /**
     * NAVING becomes 0, and any other mode, null included, becomes 1.
     */
    public void callback_onMapStateChange(MapStateMode mapStateMode){
        for (NaviDataInterface naviDataInterface : interfaces) {
            //根据mapStateMode 来确定传已状态，当前只传是否是引航状态。
            naviDataInterface.onMapStateChange(mapStateMode == MapStateMode.NAVING ? 0 : 1);
        }
    }

    /**
     * The yaw route text goes to each output unchanged; the two yaw callbacks after it forward
     * nothing or an index.
     */
    public void callback_onStartYawing(String routePlan){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onStartYawing(routePlan);
        }
    }

    public void callback_onYawingSuccess(){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onYawingSuccess();
        }
    }

    public void callback_onYawingArriveViaPoint(int index){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onYawingArriveViaPoint(index);
        }
    }

    /**
     * Notification text and the heavy-traffic signal are passed on without changes.
     */
    public void callback_onNotificationShow(String text){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onNotificationShow(text);
        }
    }

    public void callback_onHeavyTraffic(){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onHeavyTraffic();
        }
    }

    /**
     * Reached from onNaviGuideEnd after the bridge has been notified.
     */
    public void callback_onNaviGuideEnd(){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onNaviGuideEnd();
        }
    }

    /**
     * This callback and the mode and setting callbacks below pass their int straight to each
     * output, with no mapping applied.
     */
    public void callback_onMainRouteChange(int index){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onMainRouteChange(index);
        }
    }

    public void callback_onPreferChanged(int index){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onPreferChanged(index);
        }
    }

    public void callback_onGuideModeChanged(int index){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onGuideModeChanged(index);
        }
    }

    public void callback_onGuideViewModeChanged(int index){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onGuideViewModeChanged(index);
        }
    }

    public void callback_onVoiceModeChanged(int index){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onVoiceModeChanged(index);
        }
    }

    public void callback_onDiyVoiceModeChanged(int index){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onDiyVoiceModeChanged(index);
        }
    }

    public void callback_onFullViewModeChanged(int index){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onFullViewModeChanged(index);
        }
    }

    /**
     * The boolean setting callbacks forward their flag as received, one call per output.
     */
    public void callback_onAutoScaleChanged(boolean isAuto){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onAutoScaleChanged(isAuto);
        }
    }

    public void callback_onRoadEnlargeViewChanged(boolean roadEnlargeViewEnable){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onRoadEnlargeViewChanged(roadEnlargeViewEnable);
        }
    }

    public void callback_onCarLogoToEndRedLineChanged(boolean onCarLogoToEndRedLineChanged){
        for (NaviDataInterface naviDataInterface : interfaces) {
            naviDataInterface.onCarLogoToEndRedLineChanged(onCarLogoToEndRedLineChanged);
        }
    }

}
