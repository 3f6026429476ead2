package net.fennora.sytaren.navi.driver;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.amap.api.navi.model.AMapNaviLocation;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.field.Page;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.driver.bean.DriverData;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.helper.ImHelper;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

/**
 * One scene of the phone map (follow, search, route choice ...). NewMapView keeps one driver at a
 * time: it calls addSelfToMapView with the data handed over, forwards map and app events, and
 * calls onRemove before the next driver replaces it. type() is the number replaceDriver knows it
 * by.
 */
public abstract class BaseMapDriver {
    /**
     * The tag is the runtime subclass's simple name, so each scene logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected final NewMapView mMapView;
    protected final Context mContext;
    protected DriverData mDriverData;

    public BaseMapDriver(NewMapView mapView) {
        mMapView = mapView;
        mContext = mapView.getContext();
    }

    public abstract int type();

    public abstract Page page();

    /**
     * Keeps the data handed over; a driver reached without data starts a fresh history.
     */
    public void addSelfToMapView(DriverData data) {
        // After this call mDriverData is never null, and goBack passes it on.
        mDriverData = data != null ? data : new DriverData();
    }

    public DriverData getDriverData() {
        return mDriverData;
    }

    public void onRemove() {
    }

    /**
     * Returns to the driver this one was opened from, or to the home widget.
     */
    protected void goBack() {
        mMapView.backPreDriver(mDriverData);
    }

    /** Leaves this scene (the same as back). */
    protected void exit() {
        goBack();
    }

    protected void onStatusAction(NewMotion type, String button) {
        MobclickAgent.onAction(type, button);
    }

    /**
     * The helper the map shares for talkie rooms and member markers.
     */
    protected ImHelper createImHelper() {
        return mMapView.getImHelper();
    }

    /**
     * Asks for fine location when it is missing, then gets a first fix.
     */
    protected void checkPermission() {
        // The permission is requested only when it is missing. When it is already granted, this
        // method takes no location fix.
        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionCheck.startCheckPermission(13, granted -> {
                // When the permission is denied, nothing further happens.
                if (granted) {
                    LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener() {
                        @Override
                        public void onLbsLocationProvider(LocationInfo location) {
                            super.onLbsLocationProvider(location);
                            // The listener removes itself after the first fix, so later fixes do
                            // not call onLbsLocationSuccess again.
                            LocationProviderProxy.get().removeLbsLocationProviderListener(this);
                            // The base implementation is empty, so subclasses override it to use
                            // the first fix.
                            onLbsLocationSuccess(location);
                        }
                    });
                }
            });
        }
    }

    /**
     * Hands the map to the navigation screen once navigation has started.
     */
    /**
     * Hands the map to another scene (see NewMapView.replaceDriver for the numbers).
     */
    public void replaceDriver(int driverFlag, DriverData data) {
        mMapView.replaceDriver(driverFlag, data);
    }

    protected void showNavigateMapByMotionData() {
        mMapView.replaceDriver(-1, mDriverData);
    }

    /**
     * The base has no location and returns null; scenes that track one override this.
     */
    public AMapNaviLocation getCurrentLocation() {
        return null;
    }

    public void onLbsLocationSuccess(LocationInfo location) {
    }

    public boolean onBackPressed() {
        // The base scene does not consume a back press.
        return false;
    }

    public void onDriverReplaceResume() {
    }

    public void onEasyConnect(boolean connected) {
    }

    public void onHomeActivityPause() {
    }

    public void onHomeActivityResume() {
    }

    public void onLeftMenuHomeClick() {
    }

    public void onPlayImEnd() {
    }

    public void onPlayImPause() {
    }

    public void onPlayImStart(String userId) {
    }

    public void onPxcConnectChanged() {
    }

    public void onSpeechMapZoomIn() {
        // The base sends zoom commands straight to the map, so every scene zooms unless it
        // overrides this.
        mMapView.zoomIn();
    }

    public void onSpeechMapZoomOut() {
        mMapView.zoomOut();
    }

    public void onThemeChanged(Theme theme) {
    }

    public void onTopFragmentPop(int fragmentId, String tag) {
    }

    public void onTrafficEnabled(boolean enabled) {
    }

    public void onZoomInFinish(float zoom) {
    }

    public void onZoomOutFinish(float zoom) {
    }

    public void onNaviSettingChanged(PathStrategy pathStrategy, boolean avoidLimit, boolean showConfirm) {
    }

    public boolean isConsumeCenter(int orientation) {
        // Every isConsume* method answers false in the base. A scene overrides only the ones it
        // handles.
        return false;
    }

    public boolean isConsumeLeftUp(int orientation) {
        return false;
    }

    public boolean isConsumeLeftDown(int orientation) {
        return false;
    }

    public boolean isConsumeRightUp(int orientation) {
        return false;
    }

    public boolean isConsumeRightDown(int orientation) {
        return false;
    }

    public void onDisplayOfflineMapGuide(View anchorView) {
        // The base only logs and shows no guide.
        L.d(TAG, "onDisplayOfflineMapGuide");
    }

    public void onDismissOfflineMapGuide() {
    }

    // ---- talkie room events passed on by ImHelper; empty unless a scene shows the talkie ----

    public void onCheckOwnerReqSpeakGuide() {
    }

    public void onCheckRoomDestinationVisibility(boolean isOwner) {
    }

    public void onDisplayOfflineMapPage() {
    }

    public void onJoinRoom(boolean isOwner) {
    }

    public void onJoinRoomResp() {
    }

    public void onNoImAction() {
    }

    public void onNoJoinRoom() {
    }

    public void onNoLogin() {
    }

    public void onNoticeRemindHide() {
    }

    public void onNoticeRemindShow(View anchorView) {
    }

    public void onPreSeeAll() {
    }

    public void onPrintScalePx(float scalePx, String[] text) {
    }

    public void onRoomLocationSharingChange(boolean selfOwner) {
    }

    public void onSelfKickedNtf() {
    }

    public void onSelfOffline(boolean hasSelfUser) {
    }

    public void onSelfOnline(int roomType) {
    }

    public void onUpdateGMute(boolean isGMute, boolean isSetting) {
    }

    public void onUpdateMicrophoneState(int state) {
    }

    public void onUpdateRoomMember(String member) {
    }

    public void onUpdateRoomMessage(ImMessage message) {
    }

    public void onUpdateRoomName(String name) {
    }

    public void onUpdateRoomid(String id) {
    }

    public void onUserInfoResp(IUser user) {
    }

    public void onUserListResp() {
    }

    /** The room's destination was set from this scene (ImHelper.setRoomEndLocation). */
    public void onChangeRoomDestinationSuccess() {
    }

    public void onChangeRoomDestinationFailure(int code) {
    }

    // ---- way-point guide (WayPointGuideHelper) and speech (SpeechHelper) ----

    public void onDisplayWayPointPage(View guideView) {
    }

    public void onDismissWayPointGuide() {
    }

    public void onAddSpeechFragment() {
    }
}
