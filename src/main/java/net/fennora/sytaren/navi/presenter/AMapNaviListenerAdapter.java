/*
 * Gives every MyNaviListener callback an empty body, so a subclass overrides only the events it
 * handles. Nothing here keeps state or calls other code, and an event a subclass leaves alone is
 * dropped without notice. Several callbacks come in overload pairs: onGetNavigationText,
 * onCalculateRouteSuccess, onCalculateRouteFailure, showLaneInfo, OnUpdateTrafficFacility and
 * onInnerNaviInfoUpdate. A subclass handling such an event has to override the overload the engine
 * fires, or both.
 */
package net.fennora.sytaren.navi.presenter;

import com.amap.api.navi.MyNaviListener;

/**
 * The AMap navigation engine's listener with nothing to do by default; NaviDataManager's
 * listener (AMapNaviListenerImpl) overrides the events the app uses.
 */
abstract class AMapNaviListenerAdapter implements MyNaviListener {

    /**
     * Empty default, so an init failure is ignored unless a subclass overrides this.
     */
    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onStartNavi(int p0) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    @Override
    public void onLocationChange(com.amap.api.navi.model.AMapNaviLocation p0) {
    }

    @Override
    public void onGetNavigationText(int p0, java.lang.String p1) {
    }

    @Override
    public void onGetNavigationText(java.lang.String p0) {
    }

    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onArriveDestination() {
    }

    @Override
    public void onCalculateRouteFailure(int p0) {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onArrivedWayPoint(int p0) {
    }

    @Override
    public void onGpsOpenStatus(boolean p0) {
    }

    @Override
    public void onNaviInfoUpdate(com.amap.api.navi.model.NaviInfo p0) {
    }

    @Override
    public void updateCameraInfo(com.amap.api.navi.model.AMapNaviCameraInfo[] p0) {
    }

    @Override
    public void updateIntervalCameraInfo(com.amap.api.navi.model.AMapNaviCameraInfo p0, com.amap.api.navi.model.AMapNaviCameraInfo p1, int p2) {
    }

    @Override
    public void onServiceAreaUpdate(com.amap.api.navi.model.AMapServiceAreaInfo[] p0) {
    }

    @Override
    public void showCross(com.amap.api.navi.model.AMapNaviCross p0) {
    }

    @Override
    public void hideCross() {
    }

    @Override
    public void showModeCross(com.amap.api.navi.model.AMapModelCross p0) {
    }

    @Override
    public void hideModeCross() {
    }

    @Override
    public void showLaneInfo(com.amap.api.navi.model.AMapLaneInfo[] p0, byte[] p1, byte[] p2) {
    }

    @Override
    public void showLaneInfo(com.amap.api.navi.model.AMapLaneInfo p0) {
    }

    @Override
    public void hideLaneInfo() {
    }

    @Override
    public void onCalculateRouteSuccess(int[] p0) {
    }

    @Override
    public void notifyParallelRoad(int p0) {
    }

    /**
     * Starts with a capital O, as MyNaviListener declares it. It is a different method from
     * AimlessModeListener's onUpdateTrafficFacility.
     */
    @Override
    public void OnUpdateTrafficFacility(com.amap.api.navi.model.AMapNaviTrafficFacilityInfo[] p0) {
    }

    @Override
    public void OnUpdateTrafficFacility(com.amap.api.navi.model.AMapNaviTrafficFacilityInfo p0) {
    }

    /**
     * These have the same names as two AimlessModeListener callbacks, but they belong to
     * MyNaviListener and stay empty unless a subclass overrides them.
     */
    @Override
    public void updateAimlessModeStatistics(com.amap.api.navi.model.AimLessModeStat p0) {
    }

    @Override
    public void updateAimlessModeCongestionInfo(com.amap.api.navi.model.AimLessModeCongestionInfo p0) {
    }

    @Override
    public void onPlayRing(int p0) {
    }

    @Override
    public void onCalculateRouteSuccess(com.amap.api.navi.model.AMapCalcRouteResult p0) {
    }

    @Override
    public void onCalculateRouteFailure(com.amap.api.navi.model.AMapCalcRouteResult p0) {
    }

    @Override
    public void onNaviRouteNotify(com.amap.api.navi.model.AMapNaviRouteNotifyData p0) {
    }

    /**
     * Both GPS callbacks, the weak-signal flag here and the strength value at the end, do nothing
     * by default.
     */
    @Override
    public void onGpsSignalWeak(boolean p0) {
    }

    @Override
    public void onInnerNaviInfoUpdate(com.amap.api.navi.model.InnerNaviInfo p0) {
    }

    @Override
    public void onInnerNaviInfoUpdate(com.amap.api.navi.model.InnerNaviInfo[] p0) {
    }

    @Override
    public void onUpdateTmcStatus(com.amap.api.navi.model.NaviCongestionInfo p0) {
    }

    @Override
    public void onStopNavi() {
    }

    @Override
    public void onSelectRouteId(int p0) {
    }

    @Override
    public void updateBackupPath(com.amap.api.navi.model.NaviPath[] p0) {
    }

    /**
     * The parameter names p0 to p3 carry no meaning here, so check the interface before relying on
     * any of the two longs, the int or the String.
     */
    @Override
    public void onSuggestChangePath(long p0, long p1, int p2, java.lang.String p3) {
    }

    @Override
    public void onUpdateNaviPath() {
    }

    @Override
    public void onUpdateGpsSignalStrength(int p0) {
    }
}
