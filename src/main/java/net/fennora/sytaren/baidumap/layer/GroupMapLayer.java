/*
 * Hosts the group map screen as a layer in the mirror container. It creates a map view, restores
 * its saved camera state and starts location once permission allows. The static
 * BD_MAP_GROUP_STATUS carries map status JSON from one instance's onPause to the next instance's
 * onCreate. Voice wake-up words arriving through MVWListener drive GroupInfoManager's preview,
 * exit-preview and leave-group actions. In a VirtualContext the map container is rescaled by the
 * density ratio, and background location permission is also requested.
 */
package net.fennora.sytaren.baidumap.layer;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.GroupInfoManager;
import net.sytaren.baidumap.utils.ViewScaleUtils;
import net.sytaren.baidumap.view.SytarenMapView;
import net.sytaren.baidumap.view.SearchSpeechView;
import net.sytaren.baidumap.view.mirror.MirrorSearchView;
import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.baidumap.GroupInfoController;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.VirtualContext;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.view.BaiduMapChoiceViewProxy;
import net.fennora.sytaren.permission.CheckingNotificationBarPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LocationPermissionManager;
import net.fennora.sytaren.utils.PermissionCheck;

public class GroupMapLayer extends BaseLayer implements MVWListener {

    public static final String TAG = "GroupMapLayer";

    /**
     * Map status JSON shared by all instances: onPause writes it and onCreate applies it. It is
     * set to null when the map was following the location or the user left the group.
     */
    public static String BD_MAP_GROUP_STATUS = "";

    private SytarenMapView mapView;
    private FrameLayout mapContainer;
    private BaiduMapChoiceViewProxy choiceViewProxy;
    private ConstraintLayout rootLayout;
    /**
     * Instance field, so each new layer object starts true and scales at most once in its own
     * lifetime.
     */
    private boolean firstLaunch = true;
    /**
     * Never reset to false once set; see the view change listener in onCreate.
     */
    private boolean speechChoiceRegistered = false;

    /**
     * Finishes the layer found by TAG only if it really is a GroupMapLayer; with none in the stack
     * nothing happens.
     */
    public static void popClick() {
        Layer group = LayerManager.get().findLayerByTag(GroupMapLayer.TAG);
        if (group instanceof GroupMapLayer) {
            group.finish();
        }
    }

    /**
     * Adds a new layer only when the current top is not a GroupMapLayer, even if one sits lower in
     * the stack.
     */
    public static void topClick() {
        if (LayerManager.get().getTop() instanceof GroupMapLayer) {
            L.d(GroupMapLayer.TAG, "GroupMapLayer already at the top level");
        } else {
            LayerManager.get().add(new GroupMapLayer());
        }
    }

    @Override
    public int containerId() {
        return R.id.mirror_container;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_baidu_group;
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }

    /**
     * True when the layer is drawn through a VirtualContext instead of directly in a phone
     * Activity; this choice decides scaling, the scale control and background permission handling.
     */
    public boolean isMirror() {
        return getContext() instanceof VirtualContext;
    }

    /**
     * The work is posted to the map container, so it runs later on the UI thread, and this method
     * always returns false. Words are acted on only when the speech source is -100 or 1; any other
     * word is ignored.
     */
    @Override
    public boolean mvwSuccess(String word, IProcessInterceptor control) {
        L.d(TAG(), "mvwSuccess:" + word);
        mapContainer.post(new Runnable() {
            @Override
            public void run() {
                L.d(TAG(), "VoicePresenter.getPresenter().getSpeechFrom():" + VoicePresenter.getPresenter().getSpeechFrom());
                if (VoicePresenter.getPresenter().getSpeechFrom() == -100 || VoicePresenter.getPresenter().getSpeechFrom() == 1) {
                    if ("预览群友".equals(word)) {
                        GroupInfoManager.get().seeAll(true);
                        GroupInfoManager.get().startOnphoneLooper();
                    } else if ("退出预览群友".equals(word)) {
                        GroupInfoManager.get().exitSeeAll(true);
                        GroupInfoManager.get().stopOnPhoneLooper();
                    } else if ("离开群".equals(word)) {
                        // Set before onExitRoom so the next onPause discards BD_MAP_GROUP_STATUS
                        // instead of saving the current view.
                        GroupInfoManager.isExitBySelf = true;
                        GroupInfoController.get().onExitRoom();
                        GroupInfoManager.get().stopOnPhoneLooper();
                    }
                }
            }
        });
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Leaves back handling to the map engine; returning true reports the event as consumed.
        EngineBaiduBridge.getImpl().onBackBtnClick(true);
        return true;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        choiceViewProxy = BaiduMapChoiceViewProxy.getProxy();
        mapContainer = view.findViewById(R.id.fl_map_container);
        rootLayout = view.findViewById(R.id.cl_root);

        mapView = new SytarenMapView(getContext());
        mapContainer.addView(mapView);
        mapView.setMapStatusJson(BD_MAP_GROUP_STATUS);
        mapView.createMap(4);
        mapView.showScaleControl(!isMirror());

        // When a search view becomes current, the speech choice proxy is registered. For any other
        // view it is unregistered, but only after some registration has happened. Because the flag
        // stays true, every later non-search view sends another unregister call.
        mapView.setViewChangeListener(view1 -> {
            if (view1 instanceof SearchSpeechView || view1 instanceof MirrorSearchView) {
                VoiceBridge.getImpl().registerSpeechChoiceAction(choiceViewProxy);
                speechChoiceRegistered = true;
            } else {
                if (speechChoiceRegistered) {
                    VoiceBridge.getImpl().unRegisterMulSpeechChoiceAction(choiceViewProxy);
                }
            }
        });

        // Rescales only in the mirror and only on this instance's first onCreate. A scale of
        // exactly 1.0 means equal densities, so no change is made.
        if (firstLaunch && isMirror()) {
            firstLaunch = false;
            float scale = getBaiduMapScale();
            if (scale != 1.0F) {
                ViewScaleUtils.autoSizeScale(mapContainer, scale);
            }
        }
        checkLocationPermission();
    }

    // Ratio of the phone's screen density to the car screen's density
    private float getBaiduMapScale() {
        if (!isMirror()) {
            L.d(TAG(), "getBaiduMapScale isMirror is false");
            return 1.0F;
        }
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity == null) {
            return 1.0F;
        }
        DisplayMetrics phoneMetrics = activity.getResources().getDisplayMetrics();
        L.d(TAG(), "getBaiduMapScale 手机 metrics = " + phoneMetrics);
        L.d(TAG(), "getBaiduMapScale 车机 metrics = " + getContext().getResources().getDisplayMetrics());
        // Example: a phone density of 3.0 and a car-screen density of 1.5 give 2.0, so the
        // container is drawn twice as large. With no mirror or no top Activity, 1.0 is returned
        // and onCreate skips scaling.
        float scale = phoneMetrics.density / getContext().getResources().getDisplayMetrics().density;
        L.d(TAG(), "getBaiduMapScale scale = " + scale);
        return scale;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.ps(TAG(), "onDestroy()");
        if (mapView != null) {
            mapView.onDestroy();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            // The user's own camera is kept only when the map is not following the location and
            // the user did not leave the group. Otherwise the status is cleared so the next layer
            // starts fresh.
            if (!mapView.isMapFollowing() && !GroupInfoManager.isExitBySelf) {
                BD_MAP_GROUP_STATUS = mapView.getMapStatusJson();
            } else {
                BD_MAP_GROUP_STATUS = null;
            }
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public String getStatFriendlyName() {
        return null;
    }

    @Override
    public void onThemeChanged(Theme oldTheme) {
        super.onThemeChanged(oldTheme);
        L.d(TAG(), "onThemeChanged()");
        rootLayout.setBackgroundColor(oldTheme.color(R.color.c_bg));
    }

    @Override
    public void onThemeModeChanged(ThemeMode mode) {
        super.onThemeModeChanged(mode);
    }

    private void checkLocationPermission() {
        // Below API 23 this method starts nothing. With fine location granted, location starts at
        // once; otherwise permission request type 13 is made and location starts only on grant. A
        // denial leaves location off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = ActivityStackManager.getInstance().getTopActivity();
            L.d(TAG(), "activity:" + activity);
            if (activity != null) {
                boolean locationPermissionGranted = PermissionCheck.checkPermissionGrant(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                if (locationPermissionGranted) {
                    BdLocationManager.get().startLocation(activity);
                    checkBackgroundLocationPermission();
                } else {
                    PermissionCheck.startCheckPermission(13, granted -> {
                        if (granted) {
                            BdLocationManager.get().startLocation(activity);
                            checkBackgroundLocationPermission();
                        }
                    });
                }
            } else {
                L.w(TAG(), "activity is null");
            }
        }
    }

    private void checkBackgroundLocationPermission() {
        // Continues only in the mirror, on API 29 and up, and only when a top Activity exists and
        // the layer's own context is not an Activity.
        if (!(getContext() instanceof VirtualContext)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean onPhone = getContext() instanceof Activity;
            Activity activity = ActivityStackManager.getInstance().getTopActivity();
            if (activity == null || onPhone) {
                L.d(TAG(), "activity:" + activity + ", onPhone:" + onPhone);
                return;
            }
            LocationPermissionManager.getInstance().requestBackgroundLocationPermission(activity, backgroundLocationResult -> {
                // After the background-location flow ends, permission type 8 is checked again.
                // Only if it is granted, on API 33 and up, and only when the notification request
                // has not been made yet, does the type 18 check run; its result is only logged.
                boolean granted = PermissionCheck.checkPermissionGrant(activity, PermissionCheck.getRequestPermissions(8));
                if (granted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (!CheckingNotificationBarPermission.isIsRequestedForAndroid13()) {

                            PermissionCheck.checkFennoRaPermissions(
                                    CheckingPermissionEntityUtils.getCheckingPermissionFromType(getContext(), 18),
                                    isGranted -> {
                                        L.d(TAG(), "NOTIFICATION_BAR permission = " + isGranted);
                                    });
                        }
                    }
                }
            });
        }

    }

}
