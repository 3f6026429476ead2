/*
 * Base class for the layers stacked over the mirror navigation map, supplying the lifecycle,
 * sizing and location-permission steps that each layer shares. The manager calls onCreateView to
 * inflate the layout and then onViewCreate, which runs onCreate, applies the current map theme
 * and, if location access is not yet settled, queues a permission check. That check asks for fine
 * location, takes a one-shot fix and, for follow and route layers only, asks for background
 * location. Most interface callbacks (IM room events, voice, playback, zoom, animations) are
 * no-ops here so that subclasses override only what they need.
 */
package net.fennora.sytaren.navi.layer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.amap.api.maps.TextureMapView;

import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.layer.driver.ITalkieAction;
import net.fennora.sytaren.navi.layer.driver.MirrorFollowDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.layer.helper.IMirrorTalkieAction;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.permission.CheckingNotificationBarPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LocationPermissionManager;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;

/**
 * Mirror导航地图上层驱动基类
 */
public abstract class MirrorBaseDriver extends MirrorMapDriver implements OnThemeChangedListener, ITalkieAction, IMirrorTalkieAction, OnImPlayingListener, IVoiceController {
    public static final String KEY_SHOW_NEARBY_SEARCH = "KEY_SHOW_NEARBY_SEARCH";
    public static final String KEY_WAY_POINT = "KEY_WAY_POINT";
    public static final String KEY_SET_HOME = "KEY_SET_HOME";
    public static final String KEY_SET_COMPANY = "KEY_SET_COMPANY";
    /**
     * Request code for the way-point layer; startForResult rejects Integer.MAX_VALUE, so any code
     * passed there must differ from it.
     */
    public static final int REQUEST_SET_WAY_POINT = 35;

    /**
     * Returns the container's visible area in its own coordinates; if the container is not set
     * yet, the result is an empty Rect with all edges 0.
     */
    public Rect getContainerSize() {
        Rect rect = new Rect();
        if (this.container != null) {
            container.getLocalVisibleRect(rect);
        }
        return rect;
    }

    public abstract int getLayoutId();

    public void onAttach() {
        L.d("Driver", TAG() + " onAttach() --->> ");
    }

    public void onCreate(View mapRootView) {
        L.d("Driver", TAG() + " onCreate() --->> ");
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(getLayoutId(), parent, false);
    }

    @Override
    public void onDestroy() {
        // The superclass teardown runs first, then the voice page domain is refreshed so it no
        // longer reflects this layer.
        super.onDestroy();
        L.d("Driver", TAG() + " onDestroy() --->> ");
        MVWPresenter.getInstance().updatePageDomain();
    }

    public void onPause() {
        L.d("Driver", TAG() + " onPause() --->> ");
        // Pairs with MobclickAgent.onPageStart in onResume; both use TAG(), so a subclass must
        // return a stable value or the page timing will not match.
        MobclickAgent.onPageEnd(TAG());
    }

    public void onPhonePause() {
        L.d("Driver", TAG() + " onPhonePause() --->> ");
        // Map view pausing applies only when the layer sits in an Activity; in any other context
        // this call only logs.
        if (getContext() instanceof Activity && getMapView() != null) {
            getMapView().pause();
        }
    }

    public void onPhoneResume() {
        L.d("Driver", TAG() + " onPhoneResume() --->> ");
        if (getContext() instanceof Activity && getMapView() != null) {
            ((TextureMapView) getMapView()).onResume();
        }
    }

    public void onResume() {
        L.d("Driver", TAG() + " onResume() --->> ");
        MVWPresenter.getInstance().updatePageDomain();
        MobclickAgent.onPageStart(TAG());
    }

    public void onResumeAttach() {
        L.d("Driver", TAG() + " onResumeAttach() --->> ");
    }

    public void onSplitMirrorStart() {
        L.d("Driver", TAG() + " onSplitMirrorStart() --->> ");
    }

    public void onSplitMirrorStop() {
        L.d("Driver", TAG() + " onSplitMirrorStop() --->> ");
    }

    public void onStart() {
        L.d("Driver", TAG() + " onStart() --->> ");
    }

    public void onStop() {
        L.d("Driver", TAG() + " onStop() --->> ");
    }

    public void onMapLoaded() {

    }

    /**
     * Final to fix the order: subclass setup in onCreate, then the theme so views built there get
     * styled, then the permission check.
     */
    public final void onViewCreate(View rootView) {
        onCreate(rootView);
        onThemeChanged(ThemeManager.get().getMapTheme());
        // Ready means API 23 or above, auto-check enabled and fine location granted, plus one of
        // these: background location already requested, an Activity host, or API 33 or above with
        // background location granted and the notification request not yet made. For example, on
        // API 22 this is false, so the check is queued, but checkLocationPermission returns at
        // once because of its own API test.
        boolean locationReady = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needAutoCheckLocationPermission()
                && PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)
                && (LocationPermissionManager.getInstance().isHasRequestBackgroundLocationPermission()
                || getContext() instanceof Activity
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !CheckingNotificationBarPermission.isIsRequestedForAndroid13()));
        if (!locationReady) {
            // Deferred through OpenAndSafeDriveAppState.runOnEasyConnect instead of being called
            // directly.
            OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(this::checkLocationPermission);
        }
    }

    private void requestBackgroundLocation() {
        // Only follow and route layers ask for background location; every other layer returns
        // here.
        boolean supportLongLocation = this instanceof MirrorFollowDriver || this instanceof MirrorRouteDriver;
        if (!supportLongLocation) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean onPhone = getContext() instanceof Activity;
            Activity activity = ActivityStackManager.getInstance().getTopActivity();
            // Requested only when the layer is not hosted in an Activity and some Activity is on
            // top to show the prompt.
            if (activity != null && !onPhone) {
                LocationPermissionManager.getInstance().requestBackgroundLocationPermission(activity, success -> {
                    // The success flag is ignored; the permission state is read again, and only if
                    // it is granted is the notification-bar check chained on API 33 or above, when
                    // that request has not been made yet.
                    if (PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(8))) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !CheckingNotificationBarPermission.isIsRequestedForAndroid13()) {
                            PermissionCheck.checkFennoRaPermissions(CheckingPermissionEntityUtils.getCheckingPermissionFromType(getContext(), 18), granted -> {
                                L.d(TAG(), "NOTIFICATION_BAR permission = " + granted);
                            });
                        }
                    }
                });
            } else {
                L.d(TAG(), "activity:" + activity + ", onPhone:" + onPhone);
            }
        }
    }

    /**
     * Subclasses return false to skip the check; onViewCreate then still queues
     * checkLocationPermission, which returns without doing anything.
     */
    protected boolean needAutoCheckLocationPermission() {
        return true;
    }

    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needAutoCheckLocationPermission()) {
            // A top Activity is needed to show permission prompts; without one the check only logs
            // a warning.
            Activity activity = ActivityStackManager.getInstance().getTopActivity();
            L.d(TAG(), "activity:" + activity);
            if (activity != null) {
                if (PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // A one-shot fix is started only when there is no current location, so a known
                    // position does not trigger a second lookup; the background request still
                    // follows either way.
                    if (LocationProviderProxy.get().getCurrentLocation() == null) {
                        LocationProviderProxy.get().startLbsOnce(this::onPermissionProvided);
                    }
                    requestBackgroundLocation();
                } else {
                    // When fine location is missing, the result goes to startLocationIfGranted,
                    // which does the same fix and background steps only if the permission was
                    // granted.
                    PermissionCheck.startCheckPermission(13, this::startLocationIfGranted);
                }
            } else {
                L.w(TAG(), "activity is null");
            }
        }
    }

    private void startLocationIfGranted(boolean granted) {
        if (granted) {
            LocationProviderProxy.get().startLbsOnce(this::onPermissionProvided);
            requestBackgroundLocation();
        }
    }

    /**
     * Receives the single fix from startLbsOnce; the default ignores it.
     */
    protected void onPermissionProvided(final LocationInfo location) {

    }

    /**
     * Sets the view with viewId to a percentage of the ConstraintLayout's width, taken from
     * getNaviCardRatio; views that are not ConstraintLayouts and unknown screen types (-1) leave
     * the layout unchanged.
     */
    public static void changeCardConstrainRadio(View view, int viewId) {
        if (view instanceof ConstraintLayout) {
            float radio = getNaviCardRatio(view.getContext());
            if (radio != -1) {
                ConstraintSet constraintSet = new ConstraintSet();
                ConstraintLayout constraintLayout = (ConstraintLayout) view;
                constraintSet.clone(constraintLayout);
                constraintSet.constrainPercentWidth(viewId, radio);
                constraintSet.applyTo(constraintLayout);
            }
        }
    }

    /**
     * Same as changeCardConstrainRadio, but moves a guideline to that percentage instead of
     * setting a view's width.
     */
    public static void changeGuidelineConstrainRadio(View view, int viewId) {
        if (view instanceof ConstraintLayout) {
            float radio = getNaviCardRatio(view.getContext());
            if (radio != -1) {
                ConstraintSet constraintSet = new ConstraintSet();
                ConstraintLayout constraintLayout = (ConstraintLayout) view;
                constraintSet.clone(constraintLayout);
                constraintSet.setGuidelinePercent(viewId, radio);
                constraintSet.applyTo(constraintLayout);
            }
        }
    }

    /**
     * 获取卡片宽度百分比
     */
    public static float getNaviCardRatio(Context context) {
        // Maps the mirror screen type to a width fraction: type 1 gives 0.3, type 0 gives 0.4 and
        // type 2 gives 0.5. Any other type gives -1, which both callers treat as "leave the layout
        // alone". For example, type 0 on a 1000 px wide layout gives a card 400 px wide.
        int type = OrientationManager.get().getMirrorScreenType(context);
        if (type == 1) {
            return 0.3f;
        } else if (type == 0) {
            return 0.4f;
        } else if (type == 2) {
            return 0.5f;
        }
        return -1;
    }

    @Override
    public void onThemeChanged(Theme theme) {

    }

    public abstract String TAG();

    @Override
    public Location getCurrentLocation() {
        // Default has no location of its own; returns null until a subclass supplies one.
        return null;
    }

    public void setTrafficEnabled(boolean enable) {

    }

    @Override
    public void onSelfOnline(boolean notify) {

    }

    @Override
    public void onSelfOffline(boolean notify) {

    }

    @Override
    public void onSelfKickedNtf() {

    }

    @Override
    public void onLeaveRoom() {

    }

    @Override
    public void onUserListResp() {

    }

    @Override
    public void onJoinRoom(IRoom room) {

    }

    @Override
    public void onNoJoinRoom() {

    }

    @Override
    public void onError(IResult iResult) {

    }

    @Override
    public void onUpdateGMute(boolean gMute) {

    }

    @Override
    public void onUpdateLocationShareState(boolean locationShareState) {

    }

    @Override
    public void onUpdateRoomName(String oldName, String name) {

    }

    @Override
    public void onUpdateRoomDestination(IRoom room) {

    }

    @Override
    public void onChangeRoomDestinationResp(boolean success) {

    }

    @Override
    public void onUpdateRoomMessage(ImMessage message) {

    }

    @Override
    public void onPreSeeAll() {
    }

    @Override
    public boolean needDrawUserMarker() {
        return false;
    }

    @Override
    public String[] getBizTypes() {
        return null;
    }

    @Override
    public boolean mvwSuccess(String voice, IProcessInterceptor processInterceptor) {
        return false;
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }

    @Override
    public void onPlayImStart(String userId) {

    }

    @Override
    public void onPlayImPause() {

    }

    @Override
    public void onPlayImEnd() {

    }

    public void onZoomInEnabled(boolean enabled) {

    }

    public void onZoomOutEnabled(boolean enabled) {

    }

    public void onSpeechZoomIn() {

    }

    public void onSpeechZoomOut() {

    }

    public void onZoomControlFinish(float scale) {

    }

    @Override
    public Anim getEnterAnim() {
        return null;
    }

    @Override
    public Anim getExitAnim() {
        return null;
    }
}
