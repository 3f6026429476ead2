/*
 * Base of the map pages hosted by the car-screen home. The home builds a page with itself as
 * parent, then drives the life cycle hooks and forwards guidance, GPS, camera and theme events to
 * it. The base keeps the parent, the parent's context and the initial night mode. It builds the
 * root view lazily through the subclass's createRootView. Every hook here does nothing, so a
 * subclass overrides only the events it displays.
 */
package net.fennora.sytaren.navi.virtual;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapServiceAreaInfo;

import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.theme.Theme;

/**
 * One map page of the car-screen home (VirtualHomeView): its view, its life cycle, and the
 * guidance events the home passes on. Every event is empty by default; a page overrides what it
 * shows.
 */
public abstract class IMapContent {
    protected final IMapParent mParent;
    protected final Context mContext;
    /** The map night mode when the page was made. */
    protected final boolean initNight;
    protected View mRoot;
    protected int logoLeftMargin;

    /**
     * The context is read from the parent right away, so the parent must already answer context()
     * when a page is constructed.
     */
    public IMapContent(IMapParent parent, boolean initNight) {
        this.mParent = parent;
        this.mContext = parent.context();
        this.initNight = initNight;
    }

    /**
     * Called by rootView only while no view exists yet; the subclass builds its layout here and
     * returns it.
     */
    protected abstract View createRootView();

    /** The page's view, made on first use. */
    public View rootView() {
        // The first call builds the view; every later call returns the same instance as long as
        // mRoot stays set.
        if (mRoot == null) {
            mRoot = createRootView();
        }
        return mRoot;
    }

    /**
     * Goes through rootView, so looking up a child also creates the view on first use. The result
     * is cast to the caller's type and is null when the id is not in the layout.
     */
    public <T extends View> T findViewById(int id) {
        return rootView().findViewById(id);
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    /**
     * Only stores the margin; a subclass reads logoLeftMargin when it lays out its map.
     */
    public void setLogoMargin(int logoLeftMargin) {
        this.logoLeftMargin = logoLeftMargin;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    protected void onMapLoaded() {
    }

    public void onThemeChanged(Theme theme) {
    }

    public void onLocationSuccess() {
    }

    /** The guidance map while this page shows one, else null. */
    public AMap getVisibleNaviPageAMap() {
        // Null tells callers that no guidance map is on screen; a guidance page overrides this.
        return null;
    }

    public void setNaviViewParams(int width, int height, int hudStartMargin, int hudTopMargin, int navEndMargin, int crossEnlarge, int extra) {
    }

    public void setNoParams() {
    }

    public void onGpsClose() {
    }

    public void onGpsOpen() {
    }

    public void onHideCross() {
    }

    public void onHideLaneInfo() {
    }

    public void onHideModelCross() {
    }

    public void onNaviInfoUpdate(NavigationPathData pathData, AMapNaviLocation location, NavigationInfo info) {
    }

    public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) {
    }

    public void onShowCross(AMapNaviCross cross) {
    }

    public void onShowLaneInfo(AMapLaneInfo laneInfo) {
    }

    public void onShowModelCross(Bitmap bitmap) {
    }

    public void onShowModelCross(AMapModelCross modelCross) {
    }

    public void onTrafficStatusUpdate(NavigationPathData pathData, NavigationInfo info) {
    }

    public void onUpdateCamera(AMapNaviCameraInfo[] cameraInfos) {
    }

    public void onUpdateIntervalCameraInfo(AMapNaviCameraInfo start, AMapNaviCameraInfo end, int distance) {
    }

    public void onUpdateLockStatus() {
    }

    public void onUpdateNaviSetting(NavigationSetting setting) {
    }

    public void onUpdateSatellites(int count) {
    }

    public void onUpdateSpeed(float speed) {
    }
}
