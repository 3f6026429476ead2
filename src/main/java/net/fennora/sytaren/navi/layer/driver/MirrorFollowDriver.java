/*
 * Runs the map screen while the car is followed without a route, and switches it into and out of
 * aimless (cruise) mode, which has its own speed, broadcast and camera-marker views. Map drags,
 * camera moves, POI taps, marker taps and long presses unlock the car, pick a point and show a
 * place card for it. MapTouchHandler messages later re-lock the car, mostly after 10 seconds, and
 * re-locking hides the card and clears the pick. The flags aimlessMode, touchingMap, searching,
 * forceMove and ignoreCameraChange are shared by these listeners and decide which of them act.
 * onCreate must bind the views first; onResume registers the map listeners and starts following
 * through resumeFollow, and onPause removes them and stops the location listener.
 */
package net.fennora.sytaren.navi.layer.driver;

import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.utils.DisposedObserver;
import net.fennora.sytaren.navi.layer.MirrorMapDriverManager;
import net.fennora.sytaren.navi.layer.NearbySearchPoiDriver;
import com.amap.api.services.poisearch.SubPoiItem;
import com.amap.api.services.core.LatLonPoint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.PoiItem;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.geohash.GeoHash;
import net.fennora.sytaren.geohash.WGS84Point;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.PoiItemSearchResult;
import net.fennora.sytaren.navi.driver.bean.RoomDestination;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorMapView;
import net.fennora.sytaren.navi.layer.MirrorNaviSettingLayer;
import net.fennora.sytaren.navi.layer.WechatSendLocationGuideLayer;
import net.fennora.sytaren.navi.layer.helper.FavoriteMarkerHelper;
import net.fennora.sytaren.navi.layer.helper.LeaderLineManager;
import net.fennora.sytaren.navi.layer.helper.MirrorImHelper;
import net.fennora.sytaren.navi.layer.model.MirrorBaseModel;
import net.fennora.sytaren.navi.layer.view.MirrorMapPoiCard;
import net.fennora.sytaren.navi.layer.view.MirrorMapPoiCardLand;
import net.fennora.sytaren.navi.layer.view.MirrorTalkieNotifyView;
import net.fennora.sytaren.navi.layer.view.MirrorTrafficView;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.presenter.inter.listener.IAimlessModeListener;
import net.fennora.sytaren.navi.presenter.inter.listener.IFollowLocationListener;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.navi.utils.SearchResultUtil;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.DestinationUpdateEntity;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WeakReferenceHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MirrorFollowDriver extends MirrorBaseDriver {
    public static final String CALL_BACK_TYPE = "call_back_type";

    private TextView searchTextView;

    @Override
    public String TAG() {
        return "MirrorFollowDriver";
    }

    /**
     * Picks the landscape or portrait layout from the current orientation. exitAimlessText,
     * homeCompanyLayout, bottomLine, poiCard and antiDisconnectView are null-checked throughout
     * the class, so either layout may leave them out.
     */
    @Override
    public int getLayoutId() {
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.driver_mirror_follow_land;
        } else {
            return R.layout.driver_mirror_follow_port;
        }
    }

    @Override
    public void onCreate(View mRootView) {
        super.onCreate(mRootView);
        changeCardConstrainRadio(mRootView, R.id.v_left);
        // All views are looked up here, before any listener or helper below touches them;
        // onThemeChanged and most click handlers read these fields without null checks.
        backIcon = mRootView.findViewById(R.id.iv_back);

        backIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Pops this driver off the driver stack; without a driver manager the tap does
                // nothing.
                if (getDriverManager() != null) {
                    getDriverManager().pop();
                }
            }
        });
        bgLayout = mRootView.findViewById(R.id.ll_bg);
        rightView = mRootView.findViewById(R.id.v_right);
        searchView = mRootView.findViewById(R.id.ll_search);
        searchIcon = mRootView.findViewById(R.id.iv_search_icon);
        searchTextView = mRootView.findViewById(R.id.tv_search);
        homeTextView = mRootView.findViewById(R.id.tv_home);
        companyTextView = mRootView.findViewById(R.id.tv_company);
        topLine = mRootView.findViewById(R.id.top_line);
        bottomLine = mRootView.findViewById(R.id.bottom_line);
        homeCompanyLayout = mRootView.findViewById(R.id.ll_port_home_commpay);
        speakIcon = mRootView.findViewById(R.id.iv_speak_view);
        talkieNotifyView = mRootView.findViewById(R.id.follow_notify_view);
        roomDestIcon = mRootView.findViewById(R.id.iv_room_dest);
        zoomInIcon = mRootView.findViewById(R.id.zoom_in);
        zoomOutIcon = mRootView.findViewById(R.id.zoom_out);
        locationIcon = mRootView.findViewById(R.id.iv_location);
        trafficView = mRootView.findViewById(R.id.iv_traffic);
        backHomeIcon = mRootView.findViewById(R.id.iv_back_home);
        settingIcon = mRootView.findViewById(R.id.iv_setting);
        settingRoot = mRootView.findViewById(R.id.v_setting_root);
        poiCard = mRootView.findViewById(R.id.poi_card);
        centerSelectIcon = mRootView.findViewById(R.id.iv_center_select);
        settingIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Request code 1 ties this tap to onLayerResult. When the menu layer returns, that
                // method hides the card, queues a re-lock and opens the navigation setting layer.
                settingRoot.setClickable(true);
                LayerManager.get().addForResult(new MirrorMapMenuLayer(), 1);
            }
        });
        exitText = mRootView.findViewById(R.id.tv_exit);
        // Both exit buttons share singleClickListener, which leaves aimless mode and restarts the
        // aimless listener. exitAimlessText may be null, hence its check.
        exitText.setOnClickListener(singleClickListener);
        exitAimlessText = mRootView.findViewById(R.id.tv_exit_aimless_port);
        if (exitAimlessText != null) {
            exitAimlessText.setOnClickListener(singleClickListener);
        }
        speedParent = mRootView.findViewById(R.id.ll_speed_parent);
        speedText = mRootView.findViewById(R.id.tv_speed);
        broadcastIcon = mRootView.findViewById(R.id.iv_broadcast);
        broadcastIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                final NaviDataManager naviDataManager = NaviDataManager.get();
                // Toggles between mute (0) and the last non-mute mode (detailed, 1, when none was
                // kept); muting also stops what is being spoken.
                int current = NaviDataManager.setting().broadcastMode();
                int mode;
                if (current == 0) {
                    mode = lastBroadcastMode == -1 ? 1 : lastBroadcastMode;
                } else {
                    lastBroadcastMode = current;
                    mode = 0;
                    TTSPresenter.getPresenter(MainApplication.getInstance()).stopSpeak();
                }
                naviDataManager.setBroadcastMode(mode, ActionFrom.FROM_CLICK);
                updateBroadcast();
            }
        });
        redDot = mRootView.findViewById(R.id.v_red_dot);
        // When hosted by an Activity the zoom buttons are hidden. Their click handling stays
        // attached, and onSpeechZoomIn and onSpeechZoomOut call performClick on them.
        if (getContext() instanceof Activity) {
            zoomOutIcon.setVisibility(View.GONE);
            zoomInIcon.setVisibility(View.GONE);
        }
        final PXCService pxcService = PXCService.getInstance(MainApplication.getInstance());
        // When isFWNCCProduct is true, the back button and its divider are hidden; onResume also
        // keeps the red dot hidden in that case.
        if (pxcService.getPXCForCar().isFWNCCProduct()) {
            backIcon.setVisibility(View.GONE);
            topLine.setVisibility(View.GONE);
        } else {
            backIcon.setVisibility(View.VISIBLE);
            topLine.setVisibility(View.VISIBLE);
        }
        // The anti-disconnect entry is wired only in an Activity, in SDK builds, and when the SDK
        // config allows it. Otherwise antiDisconnectView stays null and onThemeChanged skips it.
        if (getContext() instanceof Activity && Config.isSdk() && KeyConfig.sdkConfig().supportAntiDisconnectionOnMap()) {
            antiDisconnectView = mRootView.findViewById(R.id.v_anti_disconnect_setting);
            antiDisconnectText = antiDisconnectView.findViewById(R.id.tv_anti_disconnect_setting);
            antiDisconnectIcon = antiDisconnectView.findViewById(R.id.iv_anti_disconnect_setting);
            if (antiDisconnectView != null) {
                OutlineProvider.clipRoundRect(antiDisconnectView, R.dimen.r_5);
                antiDisconnectView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Each tap flips autoConnection, shows the matching toast, swaps the
                        // toggle icon and saves the setting. With no NavigationSetting the tap
                        // does nothing.
                        NavigationSetting setting = NaviDataManager.get().getNavigationSetting();
                        if (setting != null) {
                            if (setting.autoConnection()) {
                                MToast.show(getContext(), R.string.anti_disconnect_turn_off);
                                setting.setAutoConnection(false);
                                antiDisconnectIcon.setImageResource(R.drawable.theme_ivi_common_btn_ic_normal);
                            } else {
                                MToast.show(getContext(), R.string.anti_disconnect_turn_on);
                                setting.setAutoConnection(true);
                                antiDisconnectIcon.setImageResource(R.drawable.theme_ivi_common_btn_ic_selected);
                            }
                            NaviDataManager.get().onSaveNaviSetting();
                        }
                    }
                });
            }
        }
        // These controls share one listener that branches on the view id, so a new control added
        // here also needs a branch in controlClickListener.
        searchView.setOnClickListener(controlClickListener);
        locationIcon.setOnClickListener(controlClickListener);
        trafficView.setOnClickListener(controlClickListener);
        backHomeIcon.setOnClickListener(controlClickListener);
        zoomInIcon.setOnClickListener(controlClickListener);
        zoomOutIcon.setOnClickListener(controlClickListener);
        homeTextView.setOnClickListener(controlClickListener);
        companyTextView.setOnClickListener(controlClickListener);
        speakIcon.setOnClickListener(controlClickListener);
        roomDestIcon.setOnClickListener(controlClickListener);
        if (poiCard != null) {
            poiCard.setActionListener(new PoiCardActionListener(this));
        }
        // The overlay starts unlocked here. onResume locks it again through updateCarLock, which
        // also resets the card and the selection.
        followOverlay = getFollowOverLay();
        if (followOverlay != null) {
            followOverlay.setCarLock(false);
        }
        final AMap aMap = getAMap();
        // leaderLine and favoriteMarkerHelper exist only if the map was ready at this point. Every
        // later use checks them for null, and onDestroy releases and clears them.
        if (aMap != null) {
            leaderLine = new LeaderLineManager(aMap);
        }
        refreshHomeCompany();
        // EventBus rejects a second registration of the same subscriber, so registration is
        // guarded; onDestroy undoes it behind the same check.
        if (!EventBus.getDefault().isRegistered(MirrorFollowDriver.this)) {
            EventBus.getDefault().register(MirrorFollowDriver.this);
        }
        final MirrorMapView mapView = getMapView();
        if (mapView != null) {
            favoriteMarkerHelper = new FavoriteMarkerHelper(mapView);
        }
        // Paired with unRegisterDataCallback in onDestroy; the callback feeds broadcastMode and
        // the traffic state.
        NaviDataManager.get().registerDataCallback(navigationDataCallback);
        // Room views depend on ImDispatcher's current room. They are refreshed again on every room
        // or online-state callback below.
        updateRoomViews();
    }

    /**
     * Receives setting changes from NaviDataManager. It caches the broadcast mode read by
     * updateBroadcast and the voice commands, and it applies the traffic setting both to the
     * traffic button and to the AMap itself.
     */
    private final NavigationDataCallback navigationDataCallback = new NavigationDataCallback() {
        @Override
        public void onUpdateNaviSetting(NavigationSetting setting) {
            broadcastMode = setting.broadcastMode();
            boolean trafficOpen = setting.isCurrentTrafficOpen();
            setTrafficEnabled(trafficOpen);
            TextureMapView mapView = getMapView();
            if (mapView != null) {
                AMap aMap = mapView.getMap();
                if (aMap != null) {
                    aMap.setTrafficEnabled(trafficOpen);
                }
            }
        }
    };

    /**
     * Last broadcast mode received from the settings callback. -1 means none has arrived yet, and
     * updateBroadcast leaves the icon alone until a real mode arrives.
     */
    int broadcastMode = -1;

    /**
     * 更新播报模式UI
     */
    final void updateBroadcast() {
        if (broadcastMode != -1) {
            L.d(TAG(), "updateBroadcast->" + broadcastMode);
            // Only mode 0 shows the silence icon; any other mode counts as broadcasting.
            if (broadcastMode == 0) {
                broadcastIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_silence));
            } else {
                broadcastIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_broadcast));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Helpers are released and their fields set to null, so any callback still arriving after
        // destruction skips them through its null check.
        super.onDestroy();
        if (followOverlay != null) {
            followOverlay.release();
        }
        if (leaderLine != null) {
            leaderLine.destroy();
            leaderLine = null;
        }
        if (favoriteMarkerHelper != null) {
            favoriteMarkerHelper.release();
            favoriteMarkerHelper = null;
        }
        if (poiCard != null) {
            poiCard.onDestroy();
            poiCard = null;
        }
        removeCenterMarker();
        // clear disposes the pending POI lookups started by showSearchAddress and searchPoi and,
        // unlike dispose, leaves the container usable.
        disposables.clear();
        // While the voice presenter is alive, any setting layer or WeChat location guide layer in
        // the layer list is passed to LayerManager.removeBackground.
        if (VoicePresenter.getPresenter().isAlive()) {
            List<Layer> allLayer = LayerManager.get().getAllLayer();
            if (allLayer != null) {
                for (Layer layer : allLayer) {
                    if (layer instanceof MirrorNaviSettingLayer || layer instanceof WechatSendLocationGuideLayer) {
                        LayerManager.get().removeBackground(layer);
                    }
                }
            }
        }
        if (EventBus.getDefault().isRegistered(MirrorFollowDriver.this)) {
            EventBus.getDefault().unregister(MirrorFollowDriver.this);
        }
        NaviDataManager.get().unRegisterDataCallback(navigationDataCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter eventCenter) {
        // Events 1100 and 1101 that carry a DestinationUpdateEntity refresh the home and company
        // labels. Event 1801 re-runs resumeFollow, which recentres the map and restarts location
        // updates. Other codes are ignored.
        if ((1100 == eventCenter.getEventCode()
                || 1101 == eventCenter.getEventCode()) &&
                eventCenter.getData() instanceof DestinationUpdateEntity) {
            refreshHomeCompany();
        } else if (1801 == eventCenter.getEventCode()) {
            L.d(TAG(), "mirror bluetooth dialog dismiss");
            resumeFollow();
        }
    }

    @Override
    public boolean onLayerResult(int requestCode, int resultCode, Bundle data) {
        // Code 1 is the request code the setting icon uses for MirrorMapMenuLayer. A delay of 0
        // posts message 3 at once, so the car re-locks right away, but only if it is unlocked now.
        // Home and company labels are refreshed for any result, and false is always returned.
        super.onLayerResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (poiCard != null) {
                poiCard.hidden();
            }
            delayCarLock("setting click", 0L);
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_PAGE_TYPE", 1);
            bundle.putString("KEY_CAR_TYPE", NaviDataManager.setting().getCurrentCarType().type());
            LayerManager.get().add(new MirrorNaviSettingLayer(), bundle);
        }
        refreshHomeCompany();
        return false;
    }

    @Override
    public void onMapLoaded() {
        // Once the map has loaded, talkie user markers and favourite markers are redrawn. onResume
        // refreshes favourites only when isMapLoaded is already true, so this call covers a first
        // load that completes after resume.
        super.onMapLoaded();
        MirrorMapView mapView = getMapView();
        if (mapView != null) {
            mapView.resetTalkieUserMarker();
            mapView.refushUserMarker();
        }
        if (favoriteMarkerHelper != null) {
            favoriteMarkerHelper.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending lock and unlock messages are dropped, so a queued message 3 cannot re-lock the
        // car while the screen is paused.
        mapTouchHandler.removeCallbacksAndMessages(null);
        // Stops whichever location listener is running; in aimless mode this also restores the
        // normal layout.
        stopLocationListener();
        if (followOverlay != null) {
            // isTop stays true when another driver is on top of the driver stack. When this driver
            // is on top, or there is no driver manager, it is true only if there is no top layer
            // or the top layer reports goneTop.
            boolean isTop = true;
            Layer layer = LayerManager.get().getTop();
            boolean isRemoveTop = layer == null || layer.goneTop();
            if (getDriverManager() != null) {
                MirrorBaseDriver baseDriver = getDriverManager().getTop();
                if (baseDriver != null) {
                    if (baseDriver.equals(this)) {
                        isTop = isRemoveTop;
                    }
                }
            } else {
                isTop = isRemoveTop;
            }
            followOverlay.pauseOverLay(isTop);
        }
        if (leaderLine != null) {
            leaderLine.pause();
        }
        AMap aMap = getAMap();
        // Removes exactly the listeners onResume added, so resuming again does not register them
        // twice.
        if (aMap != null) {
            aMap.removeOnMapTouchListener(mapTouchListener);
            aMap.removeOnPOIClickListener(poiClickListener);
            aMap.removeOnCameraChangeListener(cameraChangeListener);
            aMap.removeOnMarkerClickListener(markerClickListener);
            aMap.removeOnMapLongClickListener(mapLongClickListener);
            L.d(TAG(), "removeOnMarkerClickListener() mMarkerClickListener: " + markerClickListener);
        }
        // A synthetic speak-finished message clears any speaking banner left in the talkie view.
        onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH));
        // Markers are hidden, not removed, while paused. onResume makes selectedMarker and
        // centerMarker visible again and refreshes the favourites.
        if (favoriteMarkerHelper != null) {
            favoriteMarkerHelper.setVisible(false);
        }
        if (selectedMarker != null) {
            selectedMarker.setVisible(false);
        }
        if (centerMarker != null) {
            centerMarker.setVisible(false);
        }
    }

    @Override
    protected void onPermissionProvided(LocationInfo info) {
        super.onPermissionProvided(info);
        // After the location permission is granted, onResume runs again on the main thread 800 ms
        // later, which restarts following.
        CBThreadPoolExecutor.runOnMainThread(this::onResume, 800);
    }

    @Override
    public void onPlayImEnd() {
        onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH));
    }

    @Override
    public void onPlayImStart(String sayUserId) {
        IUser user = ImDispatcher.get().getSpeakingUser(sayUserId);
        if (user != null) {
            onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAKING, user));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The red dot shows only when the sp_wechat_send_location_red_dot preference is still
        // false, the build is not Ford, WeChat destination sending is supported and the product is
        // not FWNCC.
        if (!SpUtil.getBoolean(getContext(), "sp_wechat_send_location_red_dot", false)
                && !Config.isFord()
                && KeyConfig.get().supportWechatSendDestination()
                && !PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isFWNCCProduct()) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
        }
        // resumeFollow recentres the map and starts the follow or aimless listener, and waits for
        // rightView's layout when it has not been measured yet.
        resumeFollow();
        MirrorImHelper imHelper = getImHelper();
        if (imHelper != null) {
            imHelper.resetTalkie();
        }
        AMap aMap = getAMap();
        if (aMap != null) {
            // The five map listeners are added here and removed in onPause, so the driver reacts
            // to the map only while resumed.
            aMap.addOnMapTouchListener(mapTouchListener);
            aMap.addOnPOIClickListener(poiClickListener);
            aMap.addOnCameraChangeListener(cameraChangeListener);
            aMap.addOnMarkerClickListener(markerClickListener);
            aMap.addOnMapLongClickListener(mapLongClickListener);
            L.d(TAG(), "addOnMarkerClickListener() " + AMap.OnMarkerClickListener.class.hashCode() + " mMarkerClickListener: " + markerClickListener);
        }
        MirrorMapView mirrorMapView = getMapView();
        if (mirrorMapView != null) {
            // The traffic state is read back from SettingsDao on every resume, so a change stored
            // while the screen was paused is picked up.
            trafficOn = SettingsDao.getInstance(getContext()).queryCurrentTraffic(getContext());
            L.d(TAG(), "onResume() isTrafficEnabled: " + trafficOn);
            mirrorMapView.setTrafficEnable(trafficOn);
            updateTrafficView();
        }
        if (settingIcon != null) {
            // The setting icon is set again in a message posted 16 ms later, after the rest of
            // resume has run.
            settingIcon.postDelayed(() -> settingIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_setting)), 16);
        }
        // A card that was displayed when the screen paused gets its own onResume.
        if (poiCard != null && poiCard.isDisplay()) {
            poiCard.onResume();
        }
        if (selectedMarker != null) {
            selectedMarker.setVisible(true);
        }
        if (centerMarker != null) {
            centerMarker.setVisible(true);
        }
        // Favourite markers are refreshed here only when the map is loaded; otherwise onMapLoaded
        // does it.
        if (isMapLoaded() && favoriteMarkerHelper != null) {
            favoriteMarkerHelper.refresh();
        }
        // Resuming always locks the car with animation, which also clears any picked point and
        // hides the card.
        updateCarLock(true, true);
    }

    /**
     * The speech car-mode command acts as a tap on the location button, which cycles the view mode
     * when the car is locked and re-locks it when it is not.
     */
    public void onSpeechCarModeClick() {
        if (locationIcon != null) {
            locationIcon.performClick();
        }
    }

    @Override
    public void onSpeechZoomIn() {
        if (zoomInIcon != null) {
            zoomInIcon.performClick();
        }
    }

    @Override
    public void onSpeechZoomOut() {
        if (zoomOutIcon != null) {
            zoomOutIcon.performClick();
        }
    }

    private void updateTrafficView() {
        // The button only mirrors trafficOn; the map layer is switched separately, by
        // setTrafficEnable or by the settings callback.
        trafficView.setTrafficEnabled(trafficOn);
    }

    @Override
    public void setTrafficEnabled(boolean isTrafficEnabled) {
        // Updates the flag and the button but not the map; callers switch the map layer
        // themselves.
        trafficOn = isTrafficEnabled;
        updateTrafficView();
    }

    @Override
    public void onSelfOnline(boolean kicked) {
        super.onSelfOnline(kicked);
        // Each online, offline, kick and room change re-reads the current room, so the talk and
        // room-destination buttons stay in step with it.
        updateRoomViews();
    }

    @Override
    public void onSelfOffline(boolean kicked) {
        super.onSelfOffline(kicked);
        updateRoomViews();
    }

    @Override
    public void onSelfKickedNtf() {
        super.onSelfKickedNtf();
        updateRoomViews();
    }

    @Override
    public void onJoinRoom(IRoom room) {
        super.onJoinRoom(room);
        updateRoomViews();
    }

    @Override
    public void onNoJoinRoom() {
        super.onNoJoinRoom();
        updateRoomViews();
    }

    @Override
    public void onUpdateRoomDestination(IRoom room) {
        super.onUpdateRoomDestination(room);
        // A new room destination changes the geohash tag that the room-destination button routes
        // to.
        updateRoomViews();
    }

    @Override
    public void onUpdateRoomMessage(ImMessage message) {
        // Forwards the message to the talkie banner, which may be absent from the layout.
        if (talkieNotifyView != null) talkieNotifyView.onUpdateRoomMessage(message);
    }

    /**
     * Holds the POI lookups so that onDestroy can cancel the ones still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView homeTextView;
    private TextView companyTextView;
    private LinearLayout homeCompanyLayout;
    private ViewGroup settingRoot;
    private MirrorTrafficView trafficView;
    private ImageView broadcastIcon;
    private ImageView backHomeIcon;
    private TextView speedText;
    private TextView exitText;
    private TextView exitAimlessText;
    /**
     * Saved home and company destinations. Null means none is stored, and tapping the label then
     * opens a search for one instead of routing.
     */
    private Destination homeDestination;
    private Destination companyDestination;
    LinearLayout bgLayout;
    private View rightView;
    private View searchView;
    private ImageView searchIcon;
    private ImageView backIcon;
    private ImageView speakIcon;
    private ImageView zoomInIcon;
    private ImageView zoomOutIcon;
    private ImageView locationIcon;
    private View topLine, bottomLine;
    private TextView antiDisconnectText;
    private ImageView antiDisconnectIcon;
    /**
     * Traffic layer state as this driver sees it: read from SettingsDao on resume, flipped by the
     * traffic button and set by the settings callback. The voice commands check it before clicking
     * the button, because the button toggles.
     */
    private boolean trafficOn;

    private void updateRoomViews() {
        // With no room, or in SDK builds, both room buttons are hidden. Otherwise the talk button
        // shows, and the room-destination button shows only when the room has a destination
        // string. That string is stored as the button's tag for the click handler to decode as a
        // geohash.
        IRoom currentRoom = ImDispatcher.get().getCurrentRoom();
        if (currentRoom == null) {
            speakIcon.setVisibility(View.GONE);
            roomDestIcon.setVisibility(View.GONE);
        } else {
            if (Config.isSdk()) {
                speakIcon.setVisibility(View.GONE);
                roomDestIcon.setVisibility(View.GONE);
            } else {
                speakIcon.setVisibility(View.VISIBLE);
                String destLocation = currentRoom.getDestLocation();
                if (TextUtils.isEmpty(destLocation)) {
                    roomDestIcon.setVisibility(View.GONE);
                } else {
                    roomDestIcon.setVisibility(View.VISIBLE);
                    roomDestIcon.setTag(destLocation);
                }
            }
        }
    }

    private void refreshHomeCompany() {
        Context context = getContext();
        if (context != null) {
            // Slot 0 is read as home and slot 1 as company. A missing entry sets the add-address
            // prompt and clears the cached destination; a found entry replaces the cache, and its
            // address is written below.
            Destination home = UserDestinationsDao.get().queryItem(context, 0);
            if (home != null) {
                homeDestination = home;
            } else {
                homeTextView.setText(getString(R.string.add_home_address));
                if (homeDestination != null) {
                    homeDestination = null;
                }
            }
            Destination company = UserDestinationsDao.get().queryItem(context, 1);
            if (company != null) {
                companyDestination = company;
            } else {
                companyTextView.setText(getString(R.string.add_company_address));
                if (companyDestination != null) {
                    companyDestination = null;
                }
            }
            if (homeDestination != null) {
                homeTextView.setText(homeDestination.getDest_address());
            }
            if (companyDestination != null) {
                companyTextView.setText(companyDestination.getDest_address());
            }
        }
    }

    /**
     * Single handler for the delayed lock and unlock messages. removeCallbacksAndMessages in
     * onPause and removeMessages calls elsewhere cancel them by code.
     */
    final MapTouchHandler mapTouchHandler = new MapTouchHandler(MirrorFollowDriver.this);

    /**
     * Holds the driver through mWeakReferenceInstance. A message is dropped when that yields null
     * or when the follow overlay is missing.
     */
    static class MapTouchHandler extends WeakReferenceHandler<MirrorFollowDriver> {
        MapTouchHandler(MirrorFollowDriver instance) {
            super(instance);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            MirrorFollowDriver instance = mWeakReferenceInstance.get();
            if (instance == null) {
                return;
            }
            if (instance.followOverlay == null) {
                return;
            }
            Boolean carLocked = null;
            // Codes 1 (drag started) and 2 (finger lifted) unlock the car, 3 (the delayed re-lock)
            // locks it, 4 hides the card while the map is being touched, and 5 (after a marker
            // tap) locks it unless a search is still running. Any other code does nothing.
            switch (msg.what) {
                case 1:
                case 2:
                    carLocked = false;
                    break;
                case 3:
                    carLocked = true;
                    break;
                case 4:

                    if (instance.touchingMap) {
                        instance.hideCard();
                    }
                    break;
                case 5:
                    if (instance.searching) {
                        L.d(instance.TAG(), "driver is searching");
                        return;
                    }
                    carLocked = true;
                    break;
                default:
                    break;
            }
            // Locking and unlocking always animate here; locking also resets the card and the
            // selection inside updateCarLock.
            if (carLocked != null) {
                instance.updateCarLock(carLocked, true);
            }
        }
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    /**
     * 根据锁车状态和地图朝向刷新定位按钮图标
     */
    private void updateLocationIcon() {
        // When unlocked, the button shows the plain location icon. When locked, it shows 3D,
        // head-up or north-up, and 3D is checked first so it wins over head-up. The orientation is
        // also reported to NaviDataManager on every call.
        if (followOverlay != null) {
            final boolean isLock = followOverlay.isCarLock();
            final boolean isHeadUp = followOverlay.isHeadUp();
            NaviDataManager.get().onUpdateCarUpwards(isHeadUp, followOverlay.is3DMode());
            Theme theme = ThemeManager.get().getMapTheme();
            if (isLock) {
                if (followOverlay.is3DMode()) {
                    locationIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_headup_3d));
                } else {
                    if (isHeadUp) {
                        locationIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_headup));
                    } else {
                        locationIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_northup));
                    }
                }
            } else {
                locationIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_location));
            }
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Home and company icons come from the global theme, while every other drawable here comes
        // from the map theme passed in.
        Theme globalTheme = ThemeManager.get().getTheme();
        homeTextView.setTextColor(theme.color(R.color.c_t2));
        companyTextView.setTextColor(theme.color(R.color.c_t2));
        bgLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
        backIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        topLine.setBackgroundColor(theme.color(R.color.c_l));
        if (bottomLine != null) bottomLine.setBackgroundColor(theme.color(R.color.c_l));
        if (homeCompanyLayout != null) {
            homeCompanyLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card5));
        }
        homeTextView.setCompoundDrawablesWithIntrinsicBounds(globalTheme.drawable(getContext(), R.drawable.theme_ivi_map_ic_home), null, null, null);
        companyTextView.setCompoundDrawablesWithIntrinsicBounds(globalTheme.drawable(getContext(), R.drawable.theme_ivi_map_ic_company), null, null, null);
        homeTextView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        companyTextView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        searchTextView.setTextColor(theme.color(R.color.c_t1));
        searchIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_search));
        zoomInIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_enlarge));
        zoomOutIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_lessen));
        speakIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_talk));
        roomDestIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_destination));
        settingIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_setting));
        talkieNotifyView.onThemeChanged(theme);
        updateTrafficView();
        backHomeIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_back_home));
        updateLocationIcon();
        updateBroadcast();
        if (poiCard != null) {
            poiCard.onThemeChanged(theme);
        }
        NaviDataManager.get().refreshNavigationSetting();
        exitText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_exit));
        if (null != exitAimlessText) {
            exitAimlessText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card5));
        }
        if (antiDisconnectView != null) {
            antiDisconnectView.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card6));
        }
        if (antiDisconnectText != null) {
            antiDisconnectText.setTextColor(theme.color(R.color.c_t1));
            // The anti-disconnect icon is reset to the enter drawable on every theme change,
            // whatever the current autoConnection value.
            antiDisconnectText.setText(R.string.anti_disconnect);
        }
        if (antiDisconnectIcon != null) {
            antiDisconnectIcon.setImageResource(R.drawable.theme_ivi_common_btn_ic_enter);
        }
    }

    private ImageView roomDestIcon;

    private ImageView settingIcon;
    private LeaderLineManager leaderLine;
    private ImageView centerSelectIcon;
    private Marker centerMarker;
    private FollowOverlayManager followOverlay;
    private MirrorTalkieNotifyView talkieNotifyView;
    FavoriteMarkerHelper favoriteMarkerHelper;
    Marker selectedMarker;
    MirrorMapPoiCard poiCard;
    private View redDot;
    private ViewGroup speedParent;
    /**
     * True while the aimless layout is shown; card, marker, long-press and POI handlers do nothing
     * while it is set.
     */
    private boolean aimlessMode = false;

    private View antiDisconnectView;

    /**
     * 进入巡航（aimless）模式
     */
    static void toAimlessMode(final MirrorFollowDriver mirrorFollowDriver) {
        // The flag check means repeated statistics callbacks switch the layout only once.
        // exitAimlessMode's callers clear the flag.
        if (!mirrorFollowDriver.aimlessMode) {
            mirrorFollowDriver.aimlessMode = true;
            L.d(mirrorFollowDriver.TAG(), "toAimlessMode()  mIsAimless =  " + mirrorFollowDriver.aimlessMode);
            MToast.show(R.string.toast_to_aimless);

            mirrorFollowDriver.bgLayout.setVisibility(View.GONE);
            mirrorFollowDriver.trafficView.setVisibility(View.GONE);
            // The back-home button shows in aimless mode only when CustomMadeManager allows it for
            // this context.
            if (CustomMadeManager.config().showNaviBackHome(mirrorFollowDriver.getContext())) {
                mirrorFollowDriver.backHomeIcon.setVisibility(View.VISIBLE);
            } else {
                mirrorFollowDriver.backHomeIcon.setVisibility(View.GONE);
            }
            mirrorFollowDriver.settingRoot.setVisibility(View.GONE);
            if (mirrorFollowDriver.homeCompanyLayout != null) {
                mirrorFollowDriver.homeCompanyLayout.setVisibility(View.GONE);
            }
            mirrorFollowDriver.hideCard();
            mirrorFollowDriver.clearCurrentSelect();
            // Portrait uses the separate aimless exit text when the layout has it; landscape uses
            // exitText.
            if (!OrientationManager.get().isLand(mirrorFollowDriver.getContext())) {
                if (null != mirrorFollowDriver.exitAimlessText) {
                    mirrorFollowDriver.exitAimlessText.setVisibility(View.VISIBLE);
                }
                mirrorFollowDriver.exitText.setVisibility(View.GONE);
            } else {
                if (null != mirrorFollowDriver.exitAimlessText) {
                    mirrorFollowDriver.exitAimlessText.setVisibility(View.GONE);
                }
                mirrorFollowDriver.exitText.setVisibility(View.VISIBLE);
            }
            mirrorFollowDriver.speedParent.setVisibility(View.VISIBLE);
            mirrorFollowDriver.broadcastIcon.setVisibility(View.VISIBLE);
            mirrorFollowDriver.updateBroadcast();
            if (mirrorFollowDriver.followOverlay != null && mirrorFollowDriver.getMapView() != null) {
                Rect mContainerRect = mirrorFollowDriver.getContainerSize();

                // In landscape the car is centred in the whole container, so the ratio is the
                // container centre divided by the map size. For a 1200 x 600 container over a 1600
                // x 600 map this gives 600/1600 = 0.375 and 300/600 = 0.5. A map not yet measured
                // (zero size) keeps the old ratio.
                if (OrientationManager.get().isLand(mirrorFollowDriver.getContext())) {
                    float mMapWidth = ((TextureMapView) mirrorFollowDriver.getMapView()).getWidth();
                    float mMapHeight = ((TextureMapView) mirrorFollowDriver.getMapView()).getHeight();
                    int centerX = mContainerRect.width() / 2;
                    int centerY = mContainerRect.height() / 2;
                    if (mMapWidth > 0 && mMapHeight > 0) {
                        mirrorFollowDriver.followOverlay.setCenterRatio(centerX / mMapWidth, centerY / mMapHeight);
                    }
                }
            }
        }
    }

    /**
     * 退出巡航模式
     */
    private void exitAimlessMode(boolean isCarLock) {
        // Restores the follow layout and hides the aimless views. The centre is moved back in
        // landscape only.
        bgLayout.setVisibility(View.VISIBLE);
        settingRoot.setVisibility(View.VISIBLE);
        trafficView.setVisibility(View.VISIBLE);
        backHomeIcon.setVisibility(View.GONE);
        if (homeCompanyLayout != null) {
            homeCompanyLayout.setVisibility(View.VISIBLE);
        }
        if (null != exitAimlessText) {
            exitAimlessText.setVisibility(View.GONE);
        }
        exitText.setVisibility(View.GONE);
        speedParent.setVisibility(View.GONE);
        broadcastIcon.setVisibility(View.GONE);
        Rect mContainerRect = getContainerSize();

        // An empty container, portrait orientation, a missing map or a missing overlay leave the
        // centre ratio and the lock state unchanged.
        if (mContainerRect.isEmpty()
                || !OrientationManager.get().isLand(getContext())
                || getMapView() == null
                || followOverlay == null) {
            return;
        }
        // centerX is the container width minus half of rightView's width: a container 1200 wide
        // with a 400-wide rightView gives 1000. centerY is half the height, 300 for 600. A 1600 x
        // 600 map turns this into ratios 0.625 and 0.5.
        int centerX = (int) (mContainerRect.width() - rightView.getWidth() / 2f);
        int centerY = (int) (mContainerRect.height() / 2f);
        float mMapWidth = ((TextureMapView) getMapView()).getWidth();
        float mMapHeight = ((TextureMapView) getMapView()).getHeight();
        if (mMapWidth > 0 && mMapHeight > 0) {
            followOverlay.setCenterRatio(centerX / mMapWidth, centerY / mMapHeight);
            followOverlay.setCarLock(isCarLock);
        }
    }

    /**
     * 停止跟随或巡航定位监听
     */
    private void stopLocationListener() {
        // Aimless is treated as running when the flag is set or auto-aimless is on, because
        // applyMapCenter starts it in the second case. Only one of the two listeners is stopped.
        if (aimlessMode || NaviDataManager.setting().autoAimless()) {
            NaviDataManager.get().stopAimless(aimlessListener);
            exitAimlessMode(false);
            aimlessMode = false;
        } else {
            NaviDataManager.get().stopFollow(followListener);
        }
    }

    /**
     * 恢复默认布局：隐藏卡片，显示搜索栏和家/公司，清除选中点
     */
    final void showDefault() {
        // Same as hideCard, plus clearing the picked point.
        L.d(TAG(), "showDefault()  mIsAimless== " + aimlessMode);
        hideCard();
        if (!aimlessMode) {
            bgLayout.setVisibility(View.VISIBLE);
        }
        clearCurrentSelect();
    }

    final void hidePoiCard() {
        if (poiCard != null) {
            poiCard.hidden();
        }
    }

    /**
     * 清除当前选中点
     */
    private void clearCurrentSelect() {
        L.d(TAG(), "clearCurrentSelect() ");

        // A null end removes the leader line's target; the centre pick icon and the long-press or
        // POI marker go as well.
        if (leaderLine != null) {
            leaderLine.updateEnd(null);
        }
        centerSelectIcon.setVisibility(View.GONE);
        removeCenterMarker();
    }

    final void hideCard() {
        L.d(TAG(), "hideCard()  mIsAimless== " + aimlessMode);
        if (poiCard != null) {
            poiCard.hidden();
        }
        // In aimless mode the search bar stays hidden even when the card closes.
        if (!aimlessMode) {
            bgLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 切换到3D模式，未锁车时先回到自车位置
     */
    private void switchTo3DMode() {
        // Voice mode changes lock onto the car first if it is unlocked, so the new orientation
        // applies to the car-centred view; then the overlay switches and the icon is updated.
        if (followOverlay != null && !followOverlay.isCarLock()) {
            updateCarLock(true, true);
        }
        followOverlay.set3DMode();
        updateLocationIcon();
    }

    private void switchToHeadUp() {
        if (followOverlay != null && !followOverlay.isCarLock()) {
            updateCarLock(true, true);
        }
        followOverlay.setHeadUp();
        updateLocationIcon();
    }

    private void switchToNorthUp() {
        if (followOverlay != null && !followOverlay.isCarLock()) {
            updateCarLock(true, true);
        }
        followOverlay.setNorthUp();
        updateLocationIcon();
    }

    /**
     * Used by the back-to-car voice command; it locks with animation just as the location button
     * does when the car is unlocked.
     */
    private void backToCar() {
        updateCarLock(true, true);
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"navigation_moving", "navigation_home", "navigation_roaming"};
    }

    /**
     * Follow-mode location updates move the car overlay and the start of the leader line; no speed
     * is shown in this mode.
     */
    private final IFollowLocationListener followListener = new IFollowLocationListener() {

        @Override
        public void onGpsLocationProvider(AMapNaviLocation aMapNaviLocation) {
            if (aMapNaviLocation != null) {
                final NaviLatLng coord = aMapNaviLocation.getCoord();
                if (coord != null) {
                    if (followOverlay != null) {
                        followOverlay.drawCarOverlay(coord.getLatitude(), coord.getLongitude(),
                                aMapNaviLocation.getBearing());
                    }
                    if (leaderLine != null) {
                        leaderLine.updateStart(new LatLng(coord.getLatitude(), coord.getLongitude()));
                    }
                }
            }
        }
    };

    private final IAimlessModeListener aimlessListener = new IAimlessModeListener() {

        @Override
        public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

        }

        @Override
        public void updateAimlessModeStatistics(AimLessModeStat info) {
            // Statistics are the trigger for entering aimless mode when the auto setting is on;
            // toAimlessMode's own flag turns later calls into no-ops.
            if (info == null) {
                return;
            }
            if (NaviDataManager.setting().autoAimless()) {
                toAimlessMode(MirrorFollowDriver.this);
            }
        }

        @Override
        public void onGpsLocationProvider(AMapNaviLocation location) {
            if (location != null) {
                // Speed is truncated to an integer for display, so 42.9 shows as 42.
                speedText.setText(String.valueOf((int) location.getSpeed()));

                final NaviLatLng coord = location.getCoord();
                if (coord != null) {
                    if (followOverlay != null) {
                        followOverlay.drawCarOverlay(coord.getLatitude(), coord.getLongitude(),
                                location.getBearing());
                    }
                    if (leaderLine != null) {
                        leaderLine.updateStart(new LatLng(coord.getLatitude(), coord.getLongitude()));
                    }
                }
            }
        }

        @Override
        public void onUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

        }

        @Override
        public void onUpdateAimlessModeElecCameraInfo(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {
            // A null or empty array clears every camera marker; a non-empty array only adds
            // markers at new positions.
            if (aMapNaviTrafficFacilityInfos == null
                    || aMapNaviTrafficFacilityInfos.length <= 0) {
                removeMarkerList();
                return;
            }
            for (AMapNaviTrafficFacilityInfo info : aMapNaviTrafficFacilityInfos) {
                // Only facilities with broadcast type 5 get a camera marker. An entry whose
                // position equals an existing marker is skipped, and later entries in the same
                // array are still processed.
                if (info.getBroadcastType() == 5
                        && getAMap() != null) {
                    LatLng latLng = new LatLng(info.getCoorY(), info.getCoorX());
                    boolean contain = false;
                    for (Marker marker : cameraMarkers) {
                        if (latLng.equals(marker.getPosition())) {
                            contain = true;
                            break;
                        }
                    }
                    if (contain) {
                        continue;
                    }
                    Marker cameraMarker = getAMap().addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ec_amap_navi_camera))
                            .anchor(0f, 1f)
                            .position(latLng));
                    cameraMarkers.add(cameraMarker);
                    L.d(TAG(), "onUpdateAimlessModeElecCameraInfo, add marker to map");
                }
            }
        }
    };

    /**
     * Camera markers added in aimless mode, kept so they can be removed as a group.
     */
    private final List<Marker> cameraMarkers = new ArrayList<>();

    void removeMarkerList() {
        L.d(TAG(), "removeMarkerList: " + cameraMarkers.size());
        // Removing through the iterator keeps the list and the map in step without a
        // ConcurrentModificationException.
        Iterator<Marker> iterator = cameraMarkers.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            marker.remove();
            iterator.remove();
        }
    }

    OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Both exit buttons clear the flag, drop the camera markers and restore the layout
            // locked on the car. They then stop and start the aimless listener again, with the
            // same argument 3 that applyMapCenter uses.
            if (v.getId() == R.id.tv_exit
                    || v.getId() == R.id.tv_exit_aimless_port) {
                aimlessMode = false;
                removeMarkerList();
                exitAimlessMode(true);
                NaviDataManager.get().stopAimless(aimlessListener);
                NaviDataManager.get().startAimless(3, aimlessListener);
            }
        }
    };

    private final OnSingleClickListener controlClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // On the landscape card the search bar comes back as the card closes, and pending lock
            // messages are cancelled. While locked, taps cycle north-up to head-up to 3D and back
            // to north-up; while unlocked, a tap just locks onto the car.
            if (v.getId() == R.id.iv_location) {
                if (poiCard != null) {
                    poiCard.hidden();
                    if (poiCard instanceof MirrorMapPoiCardLand) {
                        if (!aimlessMode) {
                            bgLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                mapTouchHandler.removeCallbacksAndMessages(null);
                if (followOverlay != null) {
                    if (followOverlay.isCarLock()) {
                        if (followOverlay.is3DMode()) {
                            followOverlay.setNorthUp();
                        } else {
                            if (followOverlay.isHeadUp()) {
                                followOverlay.set3DMode();
                            } else {
                                followOverlay.setHeadUp();
                            }
                        }
                        updateLocationIcon();
                    } else {
                        updateCarLock(true, true);
                    }
                }
            } else if (v.getId() == R.id.iv_traffic) {
                // Toggles the local flag and the map layer, then schedules a re-lock 10 seconds
                // later if the car is unlocked.
                trafficOn = !trafficOn;
                if (getMapView() != null) {
                    getMapView().setTrafficEnable(trafficOn);
                }
                updateTrafficView();
                delayCarLock("onTrafficClick()");
            } else if (v.getId() == R.id.zoom_in) {
                final MirrorMapView mapView = getMapView();
                if (mapView != null && followOverlay != null) {
                    // When preMapZoom returns true, the zoom is posted 100 ms later instead of
                    // being applied at once.
                    if (followOverlay.preMapZoom()) {
                        ((TextureMapView) mapView).postDelayed(mapView::zoomIn, 100);
                    } else {
                        mapView.zoomIn();
                    }
                }
            } else if (v.getId() == R.id.zoom_out) {
                final MirrorMapView mapView = getMapView();
                if (mapView != null && followOverlay != null) {
                    if (followOverlay.preMapZoom()) {
                        ((TextureMapView) mapView).postDelayed(mapView::zoomOut, 100);
                    } else {
                        mapView.zoomOut();
                    }
                }
            } else if (v.getId() == R.id.ll_search) {
                if (getDriverManager() != null) {
                    // Inside an Activity the newer search driver opens; otherwise the destination
                    // driver does.
                    if (getContext() instanceof Activity) {
                        getDriverManager().add(new MirrorSearchNewDriver());
                    } else {
                        getDriverManager().add(new MirrorDestinationDriver());
                    }
                }
            } else if (R.id.tv_home == v.getId()) {
                // With no saved home, this opens the search driver with search_type 0 for result
                // code 0. With a saved home, it routes from the current location, or shows a
                // location-failure toast when there is none; the route starts without the
                // destination info extra.
                if (homeDestination == null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("search_type", 0);
                    L.d(TAG(), "tv_home MirrorSearchDriver");
                    if (getDriverManager() != null) {
                        getDriverManager().startForResult(new MirrorSearchDriver(), bundle, 0);
                    }
                } else {
                    LocationInfo currentLocation = LocationProviderProxy.get().getCurrentLocation();
                    if (currentLocation == null) {
                        MToast.show(getContext(), R.string.current_location_has_failure);
                    } else {
                        startRoute(currentLocation.naviPoint, homeDestination.getLocation(), SearchResultUtil.convert(homeDestination), false);
                    }
                }
            } else if (R.id.tv_company == v.getId()) {
                // Same as home, with search_type 1 for the company slot.
                if (companyDestination == null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("search_type", 1);
                    L.d(TAG(), "tv_company MirrorSearchDriver");
                    if (getDriverManager() != null) {
                        getDriverManager().startForResult(new MirrorSearchDriver(), bundle, 0);
                    }
                } else {
                    LocationInfo currentLocation = LocationProviderProxy.get().getCurrentLocation();
                    if (currentLocation == null) {
                        MToast.show(getContext(), R.string.current_location_has_failure);
                    } else {
                        startRoute(currentLocation.naviPoint, companyDestination.getLocation(), SearchResultUtil.convert(companyDestination), false);
                    }
                }
            } else if (R.id.iv_speak_view == v.getId()) {
                if (getImHelper() != null) {
                    getImHelper().onMicrophoneClick();
                }
            } else if (R.id.iv_room_dest == v.getId()) {
                // The tag holds the room destination geohash set by updateRoomViews. The decoded
                // point only has to be non-null; the route itself goes from the map's current
                // coordinate to the IM helper's room end location.
                Object tag = roomDestIcon.getTag();
                if (tag instanceof String) {
                    MirrorMapView mapView = getMapView();
                    if (mapView != null) {
                        LatLng currentCoord = mapView.getCurrentCoord();
                        if (currentCoord != null) {
                            WGS84Point point = GeoHash.getCoordinate((String) tag);
                            MirrorImHelper mImHelper = getImHelper();
                            if (mImHelper != null) {
                                RoomDestination roomDestination = mImHelper.getRoomEndLocation();
                                if (point != null && roomDestination != null) {
                                    NaviLatLng naviLatLngFrom = new NaviLatLng(currentCoord.latitude, currentCoord.longitude);
                                    NaviLatLng naviLatLngTo = new NaviLatLng(roomDestination.getPoint().latitude, roomDestination.getPoint().longitude);
                                    startRoute(naviLatLngFrom, naviLatLngTo, SearchResultUtil.convert(roomDestination), false);
                                }
                            }
                        }
                    }
                }
            } else if (R.id.iv_back_home == v.getId()) {
                // Location updates are stopped before pressMirrorBack leaves the map.
                stopLocationListener();
                LayerManager.get().pressMirrorBack();
            }
        }
    };

    @Override
    public List<String> getMvwWords() {
        // Wake-up phrases offered for this screen. mvwSuccess below also accepts phrases outside
        // this list, such as the zoom and theme-mode commands.
        return Arrays.asList(
                "打开实时路况"
                , "关闭实时路况"

                , "打开语音播报"
                , "关闭语音播报"
                , "回到当前位置"
                , "回到自车位置"
                , "退出移图"
                , "取消移图"
                , "车头向上"
                , "北向上"
                , "正北向上"
                , "正北朝上"
                , "目的地搜索"
                , "收藏这里"
                , "去这里"
        );
    }


    /**
     * All patterns are used with matches(), so the whole recognised text must fit. For example,
     * openTrafficPattern accepts 打开路况 and 打开实时路况, but not a longer sentence that merely contains
     * them.
     */
    private static final Pattern openTrafficPattern = Pattern.compile("打开(实时)?路况");
    private static final Pattern closeTrafficPattern = Pattern.compile("关闭(实时)?路况");
    private static final Pattern zoomInPattern = Pattern.compile("放大地图");
    private static final Pattern zoomOutPattern = Pattern.compile("缩小地图");
    private static final Pattern mode3DPattern = Pattern.compile("3D模式");
    private static final Pattern headUpPattern = Pattern.compile("车头向上|车头朝上");
    /**
     * The optional 正 lets this pattern match 北向上, 正北向上, 北朝上 and 正北朝上.
     */
    private static final Pattern northUpPattern = Pattern.compile("正?北向上|正?北朝上");
    private static final Pattern autoModePattern = Pattern.compile("自动模式");
    private static final Pattern dayModePattern = Pattern.compile("白天模式");
    private static final Pattern nightModePattern = Pattern.compile("((夜晚)|(夜间))(模式)");
    private static final Pattern openSearchPattern = Pattern.compile("打开搜索");
    private static final Pattern openFavoritePattern = Pattern.compile("((打开)|(我的))?(收藏)");
    private static final Pattern openNearbyPattern = Pattern.compile("((打开)|(我的))?(周边)");
    private static final Pattern openSettingPattern = Pattern.compile("((打开)|(我的)|(导航))?(设置)");
    /**
     * Accepts 回自车, either 返回 or 回到 followed by 当前, 车辆 or 自车 and then 位置, and the two phrases for
     * leaving map-move mode.
     */
    private static final Pattern backToCarPattern = Pattern.compile("(回自车|(返回|回到)(当前|车辆|自车)位置)|退出移图|取消移图");
    private static final Pattern stopNaviPattern = Pattern.compile("((停止)|(退出)|(取消)|(关闭))(导航)?"); //已没用
    /**
     * 目的地? makes the 地 optional, so both 目的地搜索 and 目的搜索 match.
     */
    private static final Pattern destinationSearchPattern = Pattern.compile("目的地?(搜索)");
    private static final Pattern favoriteHerePattern = Pattern.compile("收藏这里");
    private static final Pattern goHerePattern = Pattern.compile("((到)|(去))(这里)");
    private static final Pattern openBroadcastPattern = Pattern.compile("打开(语音)?播报");
    private static final Pattern closeBroadcastPattern = Pattern.compile("关闭(语音)?播报");
    private static final Pattern homePattern = Pattern.compile("我?要?([回的])?家");
    private static final Pattern companyPattern = Pattern.compile("我?要?([去回的])?公司");

    /**
     * Patterns are tried in order and the first match wins. The result is true for any recognised
     * command, even when nothing needs to change, such as opening traffic that is already on.
     * Actions are posted to a view, so they run on the UI thread after this method returns.
     */
    @Override
    public boolean mvwSuccess(String json, IProcessInterceptor interceptor) {
        L.e(TAG(), "text = " + json);
        boolean enable = false;
        if (IVoiceController.BACK.matcher(json).matches()) {
            backIcon.post(() -> backIcon.performClick());
            enable = true;
        } else if (openTrafficPattern.matcher(json).matches()) {
            // Traffic commands click the button only when the state differs, because the button
            // toggles.
            if (!trafficOn) {
                trafficView.post(() -> trafficView.performClick());
            }
            enable = true;
        } else if (closeTrafficPattern.matcher(json).matches()) {
            if (trafficOn) {
                trafficView.post(() -> trafficView.performClick());
            }
            enable = true;
        } else if (zoomInPattern.matcher(json).matches()) {
            zoomInIcon.post(() -> zoomInIcon.performClick());
            enable = true;
        } else if (zoomOutPattern.matcher(json).matches()) {
            zoomOutIcon.post(() -> zoomOutIcon.performClick());
            enable = true;
        } else if (mode3DPattern.matcher(json).matches()) {
            // 3D applies only when not already in 3D, head-up when not head-up or when in 3D, and
            // north-up only when head-up.
            if (followOverlay != null && !followOverlay.is3DMode()) {
                locationIcon.post(this::switchTo3DMode);
            }
            enable = true;
        } else if (headUpPattern.matcher(json).matches()) {
            if (followOverlay != null && (!followOverlay.isHeadUp() || followOverlay.is3DMode())) {
                locationIcon.post(this::switchToHeadUp);
            }
            enable = true;
        } else if (northUpPattern.matcher(json).matches()) {
            if (followOverlay != null && followOverlay.isHeadUp()) {
                locationIcon.post(this::switchToNorthUp);
            }
            enable = true;
        } else if (dayModePattern.matcher(json).matches()) {
            // Day and night modes also post an immediate re-lock if the car is unlocked; auto mode
            // does not.
            ThemeSetting.setMapMode(getContext(), ThemeMode.LIGHT);
            delayCarLock("model_day asr", 0L);
            enable = true;
        } else if (nightModePattern.matcher(json).matches()) {
            ThemeSetting.setMapMode(getContext(), ThemeMode.DARK);
            delayCarLock("model_night asr", 0L);
            enable = true;
        } else if (autoModePattern.matcher(json).matches()) {
            ThemeSetting.setMapMode(getContext(), ThemeMode.AUTO);
            enable = true;
        } else if (openSearchPattern.matcher(json).matches()) {
            searchView.post(() -> searchView.performClick());
            enable = true;
        } else if (openNearbyPattern.matcher(json).matches()) {
            // Nearby and favourites open the destination driver on pages 1 and 2.
            searchView.post(() -> {
                if (getDriverManager() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("page", 1);
                    getDriverManager().add(new MirrorDestinationDriver(), bundle);
                }
            });
            enable = true;
        } else if (openFavoritePattern.matcher(json).matches()) {
            searchView.post(() -> {
                if (getDriverManager() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("page", 2);
                    getDriverManager().add(new MirrorDestinationDriver(), bundle);
                }
            });
            enable = true;
        } else if (openSettingPattern.matcher(json).matches()) {
            settingIcon.post(() -> settingIcon.performClick());
            enable = true;
        } else if (destinationSearchPattern.matcher(json).matches()) {
            searchView.post(() -> searchView.performClick());
            enable = true;
        } else if (backToCarPattern.matcher(json).matches()) {
            settingIcon.post(this::backToCar);
            enable = true;
        } else if (goHerePattern.matcher(json).matches()) {
            // Go-here and favourite-here are forwarded only to the landscape card, which handles
            // them itself; the result is still true for other cards.
            if (poiCard instanceof MirrorMapPoiCardLand) {
                ((MirrorMapPoiCardLand) poiCard).mvwSuccess(json, interceptor);
            }
            enable = true;
        } else if (favoriteHerePattern.matcher(json).matches()) {
            if (poiCard instanceof MirrorMapPoiCardLand) {
                ((MirrorMapPoiCardLand) poiCard).mvwSuccess(json, interceptor);
            }
            enable = true;
        } else if (openBroadcastPattern.matcher(json).matches()) {
            // Broadcast commands act only when the broadcast button is visible, which
            // toAimlessMode makes it, and only when the cached mode differs from the request; 0 is
            // mute.
            if (broadcastMode == 0 && broadcastIcon.getVisibility() == View.VISIBLE) {
                broadcastIcon.post(() -> broadcastIcon.performClick());
            }
            enable = true;
        } else if (closeBroadcastPattern.matcher(json).matches()) {
            if (broadcastMode != 0 && broadcastIcon.getVisibility() == View.VISIBLE) {
                broadcastIcon.post(() -> broadcastIcon.performClick());
            }
            enable = true;
        }
        return enable;
    }

    /**
     * False when there is no overlay.
     */
    public boolean isHeadUp() {
        if (followOverlay != null) {
            return followOverlay.isHeadUp();
        } else {
            return false;
        }
    }

    /**
     * True while a POI or address lookup is pending; message 5 and the marker-tap reset are
     * skipped while it is set.
     */
    boolean searching = false;

    private void showPoiCard(PoiItem poiItem, final boolean showNearbySearch) {
        // Cards never show in aimless mode.
        if (aimlessMode) {
            L.d(TAG(), "current is aimless mode");
            return;
        }
        if (poiCard != null) {
            poiCard.setShowNearbySearch(showNearbySearch);
            poiCard.setPoiItem(poiItem);
            // The card is filled now but shown 300 ms later, and only if the car has not been
            // re-locked in between.
            poiCard.postDelayed(() -> {
                if (followOverlay != null && followOverlay.isCarLock()) {
                    L.w(TAG(), "skip show because car locked");
                    return;
                }
                if (poiCard != null) {
                    poiCard.display();
                }
            }, 300);
        }
    }


    private void showFavoriteCard(SearchAddress address) {
        if (aimlessMode) {
            L.d(TAG(), "current is aimless mode");
            return;
        }
        if (poiCard != null) {
            // Favourite addresses offer the nearby-search action; saved destinations below do not.
            poiCard.setShowNearbySearch(true);
            poiCard.setFavorite(address);
            poiCard.postDelayed(() -> {
                if (followOverlay != null && followOverlay.isCarLock()) {
                    L.w(TAG(), "skip show because car locked");
                    return;
                }
                if (poiCard != null) {
                    poiCard.display();
                }
            }, 300);
        }
    }

    private void showDestinationCard(Destination destination) {
        if (aimlessMode) {
            L.d(TAG(), "current is aimless mode");
            return;
        }
        if (poiCard != null) {
            poiCard.setShowNearbySearch(false);
            poiCard.setDestination(destination);
            poiCard.postDelayed(() -> {
                if (followOverlay != null && followOverlay.isCarLock()) {
                    L.w(TAG(), "skip show because car locked");
                    return;
                }
                if (poiCard != null) {
                    poiCard.display();
                }
            }, 300);
        }
    }

    private void showLocationCard(LocationInfo info) {
        if (aimlessMode) {
            L.d(TAG(), "current is aimless mode");
            return;
        }
        if (poiCard != null) {
            poiCard.setShowNearbySearch(true);
            poiCard.setLocationInfo(info);
            poiCard.postDelayed(() -> {
                if (followOverlay != null && followOverlay.isCarLock()) {
                    L.w(TAG(), "skip show because car locked");
                    return;
                }
                // The landscape card takes the search bar's place: the bar is hidden when the card
                // shows and restored in onPoiCardHidden.
                if (poiCard instanceof MirrorMapPoiCardLand) {
                    bgLayout.setVisibility(View.GONE);
                }
                if (poiCard != null) {
                    poiCard.display();
                }
            }, 300);
        }
    }

    private void showSearchAddress(SearchAddress address) {
        String poiId = address.getPoi_id();
        final LatLng coordinate = address.getLatLng();
        if (null == coordinate) {
            L.e(TAG(), "coordinate = null");
            return;
        }
        // Cancels a pending marker-tap reset, since this tap selects a point.
        mapTouchHandler.removeMessages(5);
        // The leader line end and the map move to the favourite only while the centre pick icon is
        // visible and a leader line exists.
        if (updateCenterSelectEnd(coordinate)) {
            moveToPoint(coordinate);
        }
        // With a POI id, the full POI is looked up, and the card is hidden when the request
        // starts. Code 1000 shows the POI card, or the favourite card when no POI came back. Any
        // other code toasts the result and still shows the favourite card. Without an id, the
        // favourite card shows at once.
        if (poiId != null && poiId.length() > 0) {
            Disposable disposable = MirrorBaseModel.searchPoiItemById(getContext(), address)
                    .doOnRequest(l -> hidePoiCard())
                    .subscribe(nonNull -> {
                        PoiItemSearchResult result = nonNull.get();
                        if (result == null) {
                            return;
                        }
                        int code = result.getCode();
                        if (code == 1000) {
                            PoiItem poiItem = result.getPoiItem();
                            if (poiItem == null) {
                                showFavoriteCard(address);
                            } else {
                                showPoiCard(poiItem, true);
                            }
                        } else {
                            // 其他情况都显示为没有结果
                            MirrorBaseModel.mirrorToastSearchResult(getContext(), code, "");
                            showFavoriteCard(address);
                        }
                    });
            disposables.add(disposable);
        } else {
            L.e(TAG(), "poiId = null");
            showFavoriteCard(address);
        }
    }

    private void searchPoi(Poi feature) {
        // searching stays true until a result is handled, which holds off message 5 and the
        // marker-tap reset.
        searching = true;
        Disposable disposable = MirrorBaseModel.searchPoiItemById(getContext(), feature)
                .doOnRequest(l -> hidePoiCard())
                .subscribe(nonNull -> {
                    PoiItemSearchResult result = nonNull.get();
                    if (result == null) {
                        return;
                    }
                    int code = result.getCode();
                    // Code 1000 with a POI that has coordinates shows its card. A missing POI or
                    // coordinate, or any other code, shows a toast and returns to the default
                    // view.
                    if (code == 1000) {
                        PoiItem poiItem = result.getPoiItem();
                        if (poiItem == null || poiItem.getLatLonPoint() == null) {
                            MToast.show(R.string.search_result_null);
                            showDefault();
                        } else {
                            showPoiCard(poiItem, true);
                        }
                    } else {
                        // 其他情况都显示为没有结果
                        MirrorBaseModel.mirrorToastSearchResult(getContext(), code, "");
                        showDefault();
                    }
                    searching = false;
                });
        disposables.add(disposable);
    }

    private final AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Any camera change cancels a pending message 5.
            L.v(TAG(), "onCameraChange() cameraPosition:" + cameraPosition + ", forceMove:" + forceMove);
            mapTouchHandler.removeMessages(5);
            // While the finger drags the map, the leader line end follows the camera target.
            if (touchingMap) {
                updateCenterSelectEnd(cameraPosition.target);
            }
            // ignoreCameraChange swallows exactly one change; the split-mirror callbacks set it
            // before they recentre.
            if (ignoreCameraChange) {
                ignoreCameraChange = false;
                return;
            }

            // forceMove marks a camera move started by animateToPointIfInRect, which must not
            // close the card it is revealing.
            if (forceMove) {
                return;
            }

            if (poiCard != null) {
                // A pan or rotation, where the zoom equals the zoom recorded at the last finish,
                // hides the card; a change that alters the zoom keeps it open.
                if (lastZoom == cameraPosition.zoom) {
                    if (poiCard.isDisplay()) {
                        poiCard.hidden();
                    }
                }
            }
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            L.v(TAG(), "onCameraChangeFinish() cameraPosition:" + cameraPosition + ", forceMove:" + forceMove +
                    "  isTouchMap:" + touchingMap);
            mapTouchHandler.removeMessages(5);
            // lastZoom is recorded on every finish so that the next onCameraChange can tell a pan
            // from a zoom.
            lastZoom = cameraPosition.zoom;
            // forceMove is cleared here, so it covers a single animated move.
            if (forceMove) {
                forceMove = false;
                return;
            }
            // After a drag ends, the address at the new centre is looked up and shown through
            // LocationSearchObserver. touchingMap is then reset, so a later non-touch move does
            // not repeat the lookup.
            if (touchingMap) {
                L.d(TAG(), "updateMapCenterPoint = " + cameraPosition.target);
                updateCenterSelectEnd(cameraPosition.target);
                BaseSearchModel.getAddressByPoint(getContext(), cameraPosition.target)
                        .subscribe(new LocationSearchObserver(MirrorFollowDriver.this));
                touchingMap = false;
            }
        }
    };
    float lastZoom = 0;

    private final AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            L.d(TAG(), "onMarkerClick: " + marker.getId());
            // Favourite markers react only outside aimless mode, and both kinds turn on the centre
            // pick icon first. Destination markers show the destination card and move the map
            // there if a centre pick is active; favourite markers go through showSearchAddress.
            if (favoriteMarkerHelper != null && !aimlessMode) {
                if (favoriteMarkerHelper.isDestinationMarkerClick(marker)) {
                    Object object = marker.getObject();
                    if (object instanceof Destination) {
                        touchingMap = false;
                        centerSelectIcon.setVisibility(View.VISIBLE);
                        moveToPointIfSelecting(((Destination) object).getPoint());
                        showDestinationCard((Destination) object);
                    }
                    return true;
                }
                if (favoriteMarkerHelper.isFavoriteMarkerClick(marker)) {
                    Object object = marker.getObject();
                    if (object instanceof SearchAddress) {
                        touchingMap = false;
                        centerSelectIcon.setVisibility(View.VISIBLE);
                        showSearchAddress((SearchAddress) object);
                    }
                    return true;
                }
            }
            // For any other marker, when the card is closed, the search bar is hidden and no
            // search is pending, message 5 is queued and re-locks the car 400 ms later.
            if (poiCard != null && !poiCard.isDisplay()) {
                if (bgLayout.getVisibility() == View.GONE) {
                    if (!searching) {
                        L.d(TAG(), "send delay reset action");
                        mapTouchHandler.sendEmptyMessageDelayed(5, 400);
                    }
                }
            }
            // Every path returns true, so AMap's own marker click handling does not run.
            return true;
        }
    };

    /**
     * 移除选中Marker
     */
    private void removeCenterMarker() {
        if (centerMarker != null) {
            centerMarker.remove();
            centerMarker = null;
        }
    }

    /**
     * 中心选点图标可见时，把引导线终点更新到该坐标
     */
    private boolean updateCenterSelectEnd(LatLng coordinate) {
        // Returns true only when the centre pick icon is visible and a leader line exists; callers
        // move the map only in that case.
        if (centerSelectIcon.getVisibility() == View.VISIBLE) {
            if (leaderLine != null) {
                leaderLine.updateEnd(coordinate);
                return true;
            }
        }
        return false;
    }

    /**
     * multiTouching is set by a second finger and cleared on the final up. touchingMap is set by a
     * real drag and cleared on camera finish, POI or marker picks, long presses and multi-touch.
     */
    private boolean multiTouching;
    private boolean touchingMap;

    @Override
    public void onZoomControlFinish(float zoom) {
        super.onZoomControlFinish(zoom);
        // The overlay keeps the new zoom, and the car re-locks 10 seconds later if it is unlocked.
        if (followOverlay != null) {
            followOverlay.setMapZoom(zoom);
        }
        delayCarLock("onZoomControlFinish()", 10000L);
    }

    @Override
    public void onZoomInEnabled(boolean enabled) {
        zoomInIcon.setEnabled(enabled);
    }

    @Override
    public void onZoomOutEnabled(boolean enabled) {
        zoomOutIcon.setEnabled(enabled);
    }

    private void delayCarLock(String from) {
        delayCarLock(from, 10000L);
    }

    /**
     * 未锁车时，延时后重新锁车
     */
    private void delayCarLock(String from, long delay) {
        if (followOverlay != null) {
            boolean carLocked = followOverlay.isCarLock();
            L.d(TAG(), "delayCarLockTime() carLocked: " + carLocked + " from: " + from);
            if (!carLocked) {
                // Any earlier message 3 is removed so that only the newest delay counts; a locked
                // car schedules nothing.
                mapTouchHandler.removeMessages(3);
                mapTouchHandler.sendEmptyMessageDelayed(3, delay);
            }
        }
    }

    private void updateCarLock(boolean isCarLock, boolean animate) {
        // Locking re-enables both zoom buttons and resets the picked point and the card; unlocking
        // only changes the overlay and the icon.
        if (followOverlay != null) {
            followOverlay.setCarLock(isCarLock, animate);
            updateLocationIcon();
            if (isCarLock) {
                onZoomInEnabled(true);
                onZoomOutEnabled(true);
                clearCurrentSelect();
                showDefault();
            }
        }
    }


    private final AMap.OnMapLongClickListener mapLongClickListener = new AMap.OnMapLongClickListener() {

        @Override
        public void onMapLongClick(LatLng coordinate) {
            L.d(TAG(), "onMapLongClick() coordinate: " + coordinate + ", mIsAimless:" + aimlessMode);
            // A long press unlocks the car and drops the checked marker at the pressed point. The
            // centre pick icon is hidden because the marker replaces it, and the address lookup
            // result arrives through LocationSearchObserver.
            if (coordinate != null && !aimlessMode) {
                touchingMap = false;
                followOverlay.setCarLock(false);
                centerSelectIcon.setVisibility(View.GONE);
                showCenterMarker(coordinate);
                updateLeaderLineEnd(coordinate);
                mapTouchHandler.removeMessages(5);
                BaseSearchModel.getAddressByPoint(getContext(), coordinate).subscribe(new LocationSearchObserver(MirrorFollowDriver.this));
            }
        }
    };

    private final AMap.OnPOIClickListener poiClickListener = new AMap.OnPOIClickListener() {
        @Override
        public void onPOIClick(Poi feature) {
            L.d(TAG(), "onPOIClick() poi: " + feature);
            // Needs a non-empty POI id and normal mode. Tapping the POI whose card is already open
            // is ignored.
            if (feature != null && feature.getPoiId().length() > 0 && !aimlessMode) {
                if (poiCard != null) {
                    PoiItem poiItem = poiCard.getPoiItem();
                    if (poiItem != null && TextUtils.equals(feature.getPoiId(), poiItem.getPoiId())) {
                        if (poiCard.isDisplay()) {
                            L.d(TAG(), "click same poi item");
                            return;
                        }
                    }
                }
                touchingMap = false;
                centerSelectIcon.setVisibility(View.GONE);
                showCenterMarker(feature.getCoordinate());
                updateLeaderLineEnd(feature.getCoordinate());
                mapTouchHandler.removeMessages(5);
                searchPoi(feature);
            }
        }
    };
    private final AMap.OnMapTouchListener mapTouchListener = this::onMapTouch;
    private int touchStartX = 0;
    private int touchStartY = 0;

    /**
     * lastPointX holds the index of the sub-POI whose pin is shown, or -1 when none is.
     */
    int lastPointX = -1, lastPointY = -1;
    /** The broadcast mode before muting, restored on unmute (-1: none kept). */
    int lastBroadcastMode = -1;

    private void onMapTouch(MotionEvent event) {
        L.v(TAG(), "MotionEvent:" + (event.getAction() & 0xff));
        // Masking with 0xff drops the pointer index bits, so secondary pointer events compare as
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        int action = event.getAction() & 0xff;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = (int) event.getX();
                touchStartY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // A start of 0 means no ACTION_DOWN was recorded since the last reset, so the
                // current point becomes the start.
                if (touchStartX == 0) {
                    touchStartX = x;
                }
                if (touchStartY == 0) {
                    touchStartY = y;
                }
                // Movement of 4 pixels or less on both axes does not count as a drag. From a start
                // of (100,100), a move to (103,104) is ignored, while a move to (106,100) starts a
                // drag.
                int dx = Math.abs(x - touchStartX);
                int dy = Math.abs(y - touchStartY);
                // 移动距离过小时不当作拖动
                if (dx <= 4 && dy <= 4) {
                    return;
                }
                // With two fingers down and no picked point, moves are left to the map's own
                // gestures.
                if (multiTouching) {
                    if (leaderLine != null && leaderLine.getEnd() == null) {
                        return;
                    }
                }
                if (!isMapLoaded()) {
                    L.d(TAG(), "onMapTouchMoveEvent() return because isMapLoaded false");
                    return;
                }
                L.d(TAG(), "onMapTouchMoveEvent()");
                // A real drag marks touchingMap, cancels the pending re-lock and unlocks through
                // message 1. Outside aimless mode it also switches from a marker pick to the
                // centre pick icon.
                touchingMap = true;
                mapTouchHandler.removeMessages(3);
                mapTouchHandler.sendEmptyMessage(1);
                if (!aimlessMode) {
                    centerSelectIcon.setVisibility(View.VISIBLE);
                    removeCenterMarker();
                }
                if (poiCard instanceof MirrorMapPoiCardLand) {
                    bgLayout.setVisibility(View.GONE);
                }
                if (getAMap() != null) {
                    CameraPosition cameraPosition = getAMap().getCameraPosition();
                    if (cameraPosition != null) {
                        updateCenterSelectEnd(cameraPosition.target);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting clears the start point and unlocks through message 2. It then schedules
                // message 3 to re-lock after 10 seconds, replacing any earlier one.
                touchStartX = 0;
                touchStartY = 0;
                if (multiTouching) {
                    multiTouching = false;
                }
                mapTouchHandler.removeMessages(3);
                mapTouchHandler.sendEmptyMessage(2);
                mapTouchHandler.sendEmptyMessageDelayed(3, 10000L);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The first extra finger ends the drag state; with no picked point, the selection
                // is cleared too.
                if (!multiTouching) {
                    multiTouching = true;
                    touchingMap = false;
                    if (leaderLine != null && leaderLine.getEnd() == null) {
                        clearCurrentSelect();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When an extra finger lifts and a point is picked, the leader line end moves to
                // the new camera target.
                if (leaderLine != null && leaderLine.getEnd() == null) {
                    return;
                }
                if (!isMapLoaded()) {
                    L.d(TAG(), "onMapMultiPointerUpEvent() return because isMapLoaded false");
                    return;
                }
                if (getAMap() != null) {
                    CameraPosition cameraPosition = getAMap().getCameraPosition();
                    if (cameraPosition != null) {
                        leaderLine.updateEnd(cameraPosition.target);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 把地图中心设置到指定屏幕坐标，并开始跟随或巡航定位
     */
    private void applyMapCenter(int centerX, int centerY) {
        // The map centre is set first; without a map view nothing else runs.
        MirrorMapView mapView = getMapView();
        if (mapView != null) {
            mapView.setPointToCenter(centerX, centerY);
        } else {
            return;
        }
        // A picked point kept from before is restored by moving the map to it and re-locking 10
        // seconds later. With none, the car is locked at once without animation.
        if (leaderLine != null) {
            leaderLine.resume();
            LatLng mapCenter = leaderLine.getEnd();
            L.d(TAG(), "mapCenter = " + mapCenter);
            if (mapCenter != null) {
                moveToPoint(mapCenter);
                mapTouchHandler.sendEmptyMessageDelayed(3, 10 * 1000);
            } else {
                updateCarLock(true, false);
            }
        }
        boolean autoAimless = NaviDataManager.setting().autoAimless();
        L.d(TAG(), "autoAimless is: " + autoAimless);
        L.d(TAG(), "switchAimlessFollow() mIsAimless == " + aimlessMode);
        // Auto-aimless starts the aimless listener only when not already in aimless mode.
        // Outside aimless mode, otherwise the follow listener runs and aimless is stopped; in
        // aimless mode the running aimless listener is kept.
        if (autoAimless && !aimlessMode) {
            NaviDataManager.get().stopFollow(followListener);
            NaviDataManager.get().startAimless(3, aimlessListener);
        } else if (!aimlessMode) {
            NaviDataManager.get().stopAimless(aimlessListener);
            NaviDataManager.get().startFollow(followListener);
        }
        L.d(TAG(), "resumeFollow()");
        MirrorMapView currentMapView = getMapView();
        if (currentMapView != null) {
            Location location = currentMapView.getCurrentLocation();
            // Without a location, the failure toast for an open network shows only once per
            // driver, through locationToastPending, while the no-network toast shows every time.
            if (location == null) {
                if (NetUtils.isOpenNetWork(((TextureMapView) currentMapView).getContext())) {
                    if (locationToastPending) {
                        MToast.show(getContext(), R.string.current_location_has_failure);
                        locationToastPending = false;
                    }
                } else {
                    MToast.show(getContext(), R.string.must_open_network_or_gps);
                }
            } else {
                if (followOverlay != null) {
                    // In landscape the overlay centre ratio is the given centre over the map size,
                    // as in exitAimlessMode. The car is then drawn at the last known location, and
                    // the leader line starts there.
                    if (OrientationManager.get().isLand(getContext())) {
                        float mapWidth = ((TextureMapView) getMapView()).getWidth();
                        float mapHeight = ((TextureMapView) getMapView()).getHeight();
                        if (mapWidth > 0 && mapHeight > 0) {
                            followOverlay.setCenterRatio(centerX / mapWidth, centerY / mapHeight);
                        }
                    }
                    followOverlay.drawCarOverlay(location.getLatitude(), location.getLongitude(), location.getBearing());
                }
                if (leaderLine != null) {
                    leaderLine.updateStart(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
        }
    }

    /**
     * Becomes false after the first location-failure toast.
     */
    private boolean locationToastPending = true;

    /**
     * Runs the centring once rightView has a width: at once if it is already laid out or absent,
     * otherwise 120 ms after the next global layout. The layout listener removes itself, so it
     * fires only once.
     */
    protected void resumeFollow() {
        Runnable action = () -> {
            Rect containerRect = getContainerSize();
            L.d(TAG(), "onResume() containerSize: " + containerRect);

            if (followOverlay != null) {
                // The car overlay is created lazily, before centring.
                if (followOverlay.getmCarOverlay() == null) {
                    followOverlay.createCarOverlay();
                }
            }
            // Without rightView, the centre is the middle of the container; with it, the centre is
            // the container width minus half of rightView's width.
            if (rightView == null) {
                applyMapCenter(containerRect.width() / 2, containerRect.height() / 2);
            } else {
                int centerX = (int) (containerRect.width() - rightView.getWidth() / 2f);
                int centerY = (int) (containerRect.height() / 2f);
                L.d(TAG(), "onResume() centerX: " + centerX + " centerY: " + centerY);
                applyMapCenter(centerX, centerY);
            }
            // In portrait, the AMap logo's bottom margin is set to the L_t dimension.
            if (OrientationManager.get().isPort(getContext())) {
                if (getAMap() != null) {
                    getAMap().getUiSettings().setLogoBottomMargin(
                            DimenUtil.getDimensionPixelSize(getContext(), R.dimen.L_t)
                    );
                }
            }
        };
        View pView = rightView;
        if (pView == null) {
            action.run();
        } else {
            int width = pView.getWidth();
            L.d("LeaderLineManager", "rightWidth = " + width);
            if (width > 0) {
                action.run();
            } else {
                rightView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                rightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                CBThreadPoolExecutor.runOnMainThread(action, 120);
                            }
                        });
            }
        }
    }

    /**
     * Includes the destination info, which the card's go-here actions rely on.
     */
    private void startRoute(NaviLatLng from, NaviLatLng to, SearchAddress poiAddress) {
        startRoute(from, to, poiAddress, true);
    }

    private void startRoute(NaviLatLng from, NaviLatLng to, SearchAddress poiAddress, final boolean withDestinationInfo) {
        double distance = MapUtil.calculateTowPointDistance(from, to);
        // Targets within 200 by MapUtil's distance only show a toast that the destination is
        // nearby.
        if (distance <= 200) {
            MToast.show(getContext(), R.string.destination_is_nearby);
        } else {
            Runnable runnable = () -> {
                Bundle bundle = new Bundle();
                bundle.putParcelable("ROUTE_START", from);
                bundle.putParcelable("ROUTE_END", to);
                if (withDestinationInfo) {
                    bundle.putParcelable("ROUTE_DESTINATION_INFO", poiAddress);
                }
                if (getDriverManager() != null) {
                    getDriverManager().add(new MirrorRouteDriver(), bundle);
                }
            };
            // Without fine location permission, the route opens only after the check with request
            // 6 reports granted; a denial does nothing.
            final boolean hasPermission = PermissionCheck.checkPermissionGrant("android.permission.ACCESS_FINE_LOCATION");
            if (!hasPermission) {
                PermissionCheck.startCheckPermission(6, isGranted -> {
                    if (isGranted) runnable.run();
                });
            } else {
                runnable.run();
            }
        }
    }

    private void showCenterMarker(LatLng targetPoint) {
        // The checked marker is created once, with a bottom-centre anchor so its tip sits on the
        // point, and is moved on later picks; onDestroy and clearCurrentSelect remove it.
        if (centerMarker == null) {
            AMap aMap = getAMap();
            if (aMap != null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_ivi_map_ic_point_checked);
                centerMarker = aMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .anchor(0.5f, 1));
            }
        }
        if (centerMarker != null) {
            centerMarker.setPosition(targetPoint);
        }
    }

    private void updateLeaderLineEnd(LatLng targetPoint) {
        if (leaderLine != null) {
            leaderLine.updateEnd(targetPoint);
        }
    }

    private void moveToPointIfSelecting(LatLng coordinate) {
        if (updateCenterSelectEnd(coordinate)) {
            moveToPoint(coordinate);
        }
    }

    /**
     * 坐标在给定屏幕区域内时，把地图动画移动到该坐标
     */
    void animateToPointIfInRect(Rect rect, double latitude, double longitude) {
        AMap aMap = getAMap();
        if (aMap != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            // Converts the point to screen pixels and animates only when it falls inside rect;
            // forceMove keeps the resulting camera callbacks from hiding the card.
            Point point = aMap.getProjection().toScreenLocation(latLng);
            boolean contains = rect.contains(point.x, point.y);
            L.d(TAG(), "p:" + point + ", rect:" + rect + ", contains:" + contains);
            if (contains) {
                forceMove = true;
                animateToPoint(latLng, 350L);
            }
        }
    }

    @Override
    public void onSplitMirrorStart() {
        super.onSplitMirrorStart();
        // The next camera change is ignored, and resumeFollow runs again 100 ms later to recentre
        // for the new split.
        ignoreCameraChange = true;
        CBThreadPoolExecutor.runOnMainThread(this::resumeFollow, 100);
    }

    @Override
    public void onSplitMirrorStop() {
        super.onSplitMirrorStop();
        ignoreCameraChange = true;
        CBThreadPoolExecutor.runOnMainThread(this::resumeFollow, 100);
    }

    private boolean ignoreCameraChange = false;
    private boolean forceMove = false;

    /**
         * What the place card does in follow mode: go there, favourite pins, nearby search, the
         * sub-place pins, and keeping the car lock off while the user works on the card.
         */
        static final class PoiCardActionListener implements MirrorMapPoiCard.OnActionListener {
        final MirrorFollowDriver driver;

        PoiCardActionListener(MirrorFollowDriver driver) {
            this.driver = driver;
        }

        @Override
        public void onCloseClick() {
            // Closing the card locks the car without animation, which also clears the pick.
            this.driver.updateCarLock(true, false);
        }

        @Override
        public void onExpandShow(Rect rect, double x, double y) {
            this.driver.animateToPointIfInRect(rect, x, y);
        }

        @Override
        public void onFavoriteStatusChanged(SearchAddress searchAddress, boolean fav) {
            // Adds or removes the favourite marker, and pushes the re-lock 10 seconds out if the
            // car is unlocked.
            if (this.driver.favoriteMarkerHelper != null) {
                if (fav) {
                    this.driver.favoriteMarkerHelper.addFavoriteMarker(searchAddress);
                } else {
                    this.driver.favoriteMarkerHelper.removeFavoriteMarker(searchAddress);
                }
            }
            this.driver.delayCarLock("onFavoriteStatusChanged()");
        }

        @Override
        public void onGoHereClick(PoiItem poiItem) {
            LatLonPoint latLonPoint = poiItem.getLatLonPoint();
            // Without coordinates there is nowhere to route to.
            if (latLonPoint == null) {
                L.w(this.driver.TAG(), "onGoHereClick() poiItem.getLatLonPoint() is null");
                return;
            }
            SearchAddress address = SearchResultUtil.convert(poiItem);
            NaviLatLng target = new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
            this.navigateTo(address, target);
        }

        @Override
        public void onNearbySearch(PoiItem poiItem) {
            // Hides the card and the search bar, then opens nearby search with the POI and isPoi
            // true; the SearchAddress variant below passes false.
            this.driver.hidePoiCard();
            this.driver.bgLayout.setVisibility(View.GONE);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isPoi", true);
            bundle.putParcelable("data", poiItem);
            MirrorMapDriverManager driverManager = this.driver.getDriverManager();
            if (driverManager != null) {
                driverManager.add(new NearbySearchPoiDriver(), bundle);
            }
        }

        @Override
        public void onPoiCardHidden() {
            // Restores the search bar on the landscape card outside aimless mode, and forgets the
            // sub-POI selection.
            if (this.driver.poiCard instanceof MirrorMapPoiCardLand && !this.driver.aimlessMode) {
                this.driver.bgLayout.setVisibility(View.VISIBLE);
            }
            this.driver.lastPointX = -1;
            if (this.driver.selectedMarker != null) {
                this.driver.selectedMarker.setVisible(false);
            }
        }

        @Override
        public void onSubPoiItemClick(SearchAddress searchAddress, int position) {
            // Toggles a sub-POI pin. The old pin is always removed; tapping the selected index
            // clears the selection, and any other index adds a pin there. Example: tapping 2 shows
            // a pin and stores 2, tapping 2 again removes it and stores -1, and tapping 3 moves
            // the pin.
            if (this.driver.selectedMarker != null) {
                this.driver.selectedMarker.setVisible(false);
                this.driver.selectedMarker.remove();
            }
            if (position == this.driver.lastPointX) {
                this.driver.lastPointX = -1;
            } else {
                if (this.driver.getAMap() != null) {
                    this.driver.selectedMarker = this.driver.getAMap().addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.driver.getResources(), R.drawable.theme_ivi_map_ic_point_normal))).position(searchAddress.getLatLng()).zIndex(0.6f).visible(true));
                }
                this.driver.lastPointX = position;
            }
        }

        @Override
        public void onUserOperating() {
            // Cancels the pending re-lock while the user works on the card; no new one is
            // scheduled here.
            this.driver.mapTouchHandler.removeMessages(3);
        }

        @Override
        public void onGoHereClick(PoiItem poiItem, SubPoiItem subPoiItem) {
            LatLonPoint latLonPoint = subPoiItem.getLatLonPoint();
            if (latLonPoint == null) {
                L.w(this.driver.TAG(), "onGoHereClick() subPoiItem.getLatLonPoint() is null");
                return;
            }
            SearchAddress address = SearchResultUtil.convert(poiItem, subPoiItem);
            NaviLatLng target = new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
            this.navigateTo(address, target);
        }

        @Override
        public void onNearbySearch(SearchAddress searchAddress) {
            this.driver.hidePoiCard();
            this.driver.bgLayout.setVisibility(View.GONE);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isPoi", false);
            bundle.putParcelable("data", searchAddress);
            MirrorMapDriverManager driverManager = this.driver.getDriverManager();
            if (driverManager != null) {
                driverManager.add(new NearbySearchPoiDriver(), bundle);
            }
        }

        @Override
        public void onGoHereClick(LocationInfo info) {
            if (info.naviPoint == null) {
                L.w(this.driver.TAG(), "onGoHereClick() info.naviPoint is null");
                return;
            }
            SearchAddress searchAddress = SearchResultUtil.convert(info);
            // Location, destination and favourite picks are all marked type 2 before routing.
            searchAddress.setType(2);
            this.navigateTo(searchAddress, info.naviPoint);
        }

        @Override
        public void onGoHereClick(Destination destination) {
            LatLng latLng = destination.getPoint();
            if (latLng == null) {
                L.w(this.driver.TAG(), "onGoHereClick() destination.getPoint() is null");
                return;
            }
            SearchAddress address = SearchResultUtil.convert(destination);
            address.setType(2);
            NaviLatLng target = new NaviLatLng(latLng.latitude, latLng.longitude);
            this.navigateTo(address, target);
        }

        private void navigateTo(SearchAddress address, NaviLatLng target) {
            // Needs the map's current coordinate as the start; without it nothing happens. The car
            // is locked without animation before the route driver opens.
            MirrorMapView mapView = this.driver.getMapView();
            if (mapView == null) {
                return;
            }
            LatLng currentCoord = mapView.getCurrentCoord();
            if (currentCoord == null) {
                return;
            }
            this.driver.updateCarLock(true, false);
            NaviLatLng start = new NaviLatLng(currentCoord.latitude, currentCoord.longitude);
            this.driver.startRoute(start, target, address);
        }

        @Override
        public void onGoHereClick(SearchAddress searchAddress) {
            // address is the same object as searchAddress, so setType(2) changes the card's own
            // instance.
            SearchAddress address = searchAddress;
            LatLonPoint latLonPoint = searchAddress.getPoint();
            if (latLonPoint == null) {
                L.w(this.driver.TAG(), "onGoHereClick() favorite.getPoint() is null");
                return;
            }
            address.setType(2);
            NaviLatLng target = new NaviLatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
            this.navigateTo(address, target);
        }
    }

    /**
     * Answer of the address lookup for a point picked on the map: 0 shows its card, 1 (looking
     * up) hides the old card, 404 tells the failure and goes back to the default view.
     */
    static final class LocationSearchObserver extends DisposedObserver<LocationInfo> {
        final MirrorFollowDriver driver;

        LocationSearchObserver(MirrorFollowDriver driver) {
            this.driver = driver;
        }

        @Override
        public void onNext(LocationInfo value) {
            // Code 1 marks a lookup in progress and hides the old card, and codes 0 and 404 end
            // it. Any other code leaves searching unchanged.
            switch (value.code) {
                case 0:
                    this.driver.searching = false;
                    L.v(this.driver.TAG(), "searchLocation() info:" + value);
                    this.driver.showLocationCard(value);
                    break;
                case 1:
                    this.driver.searching = true;
                    this.driver.hidePoiCard();
                    break;
                case 404:
                    this.driver.searching = false;
                    MToast.show(this.driver.getContext(), value.errorDescription);
                    this.driver.showDefault();
                    break;
                default:
                    break;
            }
        }
    }
}
