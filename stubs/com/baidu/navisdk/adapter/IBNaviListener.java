// Stand-in for the Baidu navigation SDK (not served): the guidance events. Every event has an empty
// default; the guidance engine that would send them does not run here.
package com.baidu.navisdk.adapter;

import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.baidu.navisdk.adapter.struct.BNHighwayInfo;
import com.baidu.navisdk.adapter.struct.BNRoadCondition;
import com.baidu.navisdk.adapter.struct.BNavLineItem;
import com.baidu.navisdk.adapter.struct.BNaviInfo;
import com.baidu.navisdk.adapter.struct.BNaviLocation;
import com.baidu.navisdk.adapter.struct.GuidePanelMessage;

import java.util.List;

public abstract class IBNaviListener {
    public enum Action {
        SHOW,
        UPDATE,
        HIDE
    }

    public enum DayNightMode {
        DAY,
        NIGHT
    }

    public enum MapStateMode {
        NAVING,
        BROWSE,
        FULL_VIEW
    }

    public void onRoadNameUpdate(String name) {
    }

    public void onRemainInfoUpdate(int remainDistance, int remainTime) {
    }

    public void onViaListRemainInfoUpdate(int[] distances, int[] times) {
    }

    public void onGuideInfoUpdate(BNaviInfo info, GuidePanelMessage message) {
    }

    public void onHighWayInfoUpdate(Action action, BNHighwayInfo info) {
    }

    public void onFastExitWayInfoUpdate(Action action, String name, int distance, String id) {
    }

    public void onEnlargeMapUpdate(Action action, View view, String roadName, int distance, String id, Bitmap bitmap, SpannableStringBuilder text) {
    }

    public void onDayNightChanged(DayNightMode mode) {
    }

    public void onRoadConditionInfoUpdate(double progress, List<BNRoadCondition> items) {
    }

    public void onMainSideBridgeUpdate(int type) {
    }

    public void onLaneInfoUpdate(Action action, List<BNavLineItem> items) {
    }

    public void onSpeedUpdate(int speed, int speedLimit) {
    }

    public void onOverSpeed(int speed, int speedLimit) {
    }

    public void onArriveDestination() {
    }

    public void onArrivedWayPoint(int index) {
    }

    public void onLocationChange(BNaviLocation location) {
    }

    public void onMapStateChange(MapStateMode mode) {
    }

    public void onStartYawing(String flag) {
    }

    public void onYawingSuccess() {
    }

    public void onYawingArriveViaPoint(int index) {
    }

    public void onNotificationShow(String text) {
    }

    public void onHeavyTraffic() {
    }

    public void onNaviGuideEnd() {
    }

    public void onMainRouteChange(int index) {
    }

    public void onPreferChanged(int prefer) {
    }

    public void onGuideModeChanged(int mode) {
    }

    public void onGuideViewModeChanged(int mode) {
    }

    public void onVoiceModeChanged(int mode) {
    }

    public void onDiyVoiceModeChanged(int mode) {
    }

    public void onFullViewModeChanged(int mode) {
    }

    public void onAutoScaleChanged(boolean autoScale) {
    }

    public void onRoadEnlargeViewChanged(boolean show) {
    }

    public void onCarLogoToEndRedLineChanged(boolean show) {
    }
}
