package net.fennora.sytaren.navi.presenter.inter.callback;

import android.graphics.Bitmap;

import com.amap.api.maps.AMap;
import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapServiceAreaInfo;

import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;

/**
 * What a page that shows navigation gets from NaviDataManager once registered through
 * registerDataCallback. Every event has an empty default, so a page overrides only what it shows.
 * All calls arrive on the main thread.
 */
public abstract class NavigationDataCallback {

    /**
     * The map of this page when it is visible and can host the 3D cross overlay, else null.
     */
    public AMap getVisibleNaviPageAMap() {
        // Returning null means this page does not host the 3D cross overlay.
        return null;
    }

    /**
     * Sent by refreshNavigationData when no navigation runs.
     */
    public void noNavigation() {
    }

    /**
     * pathData's start and end points are null while it holds no path.
     */
    public void onNavigationStart(NavigationPathData pathData) {
    }

    /**
     * Only the page registered last gets this.
     */
    public void onNavigationComplete(NavigationCompleteData data) {
    }

    /**
     * Every page gets this after navigation ended.
     */
    public void onNavigationFinish(AgainNavigationData data) {
    }

    /**
     * location is the engine's latest fix, and info holds the figures already updated for it.
     */
    public void onNaviInfoUpdate(NavigationPathData pathData, AMapNaviLocation location, NavigationInfo info) {
    }

    public void onTrafficStatusUpdate(NavigationPathData pathData, NavigationInfo info) {
    }

    public void onUpdateNaviSetting(NavigationSetting setting) {
    }

    public void onUpdateSpeed(float speed) {
    }

    public void onUpdateSatellites(int count) {
    }

    public void onGpsOpen() {
    }

    public void onGpsClose() {
    }

    public void onShowLaneInfo(AMapLaneInfo laneInfo) {
    }

    public void onHideLaneInfo() {
    }

    public void onShowCross(AMapNaviCross cross) {
    }

    public void onHideCross() {
    }

    public void onShowModelCross(AMapModelCross cross) {
    }

    /**
     * A separate overload from onShowModelCross(AMapModelCross). Overriding one leaves the other
     * empty.
     */
    public void onShowModelCross(Bitmap bitmap) {
    }

    public void onHideModelCross() {
    }

    /**
     * The array is the one the engine delivered and may be null or empty.
     */
    public void onUpdateCamera(AMapNaviCameraInfo[] cameraInfos) {
    }

    public void onUpdateIntervalCameraInfo(AMapNaviCameraInfo start, AMapNaviCameraInfo end, int status) {
    }

    public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) {
    }

    /**
     * Takes the engine's status enum, not the raw int the engine listener receives.
     */
    public void notifyParallelRoad(AMapNaviParallelRoadStatus status) {
    }

    public void onUpdateLockStatus() {
    }
}
