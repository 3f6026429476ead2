/*
 * Hosts an AMap map view and a stack of drivers run by MirrorMapDriverManager, one driver for each
 * map screen such as follow, route, search or talkie. onCreate builds the map view, its
 * FollowOverlayManager and MirrorImHelper, then picks the first driver from the "Type" argument.
 * Lifecycle, theme, IM playback and speech events are passed to whichever driver is on top.
 * Drivers reach the map view, overlay manager, IM helper, container views and the load flag
 * through driverHost. onDestroy releases and nulls these members, and the null checks elsewhere
 * let later calls fall through without touching them.
 */
package net.fennora.sytaren.navi.layer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.reflect.AMapReflectUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MapBaseLayer;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.layer.driver.MirrorDestinationDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorFollowDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorPoiSelectDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorSearchDetailDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorSearchDriver;
import net.fennora.sytaren.navi.layer.driver.MirrorTalkieDriver;
import net.fennora.sytaren.navi.layer.helper.MirrorImHelper;
import net.fennora.sytaren.navi.presenter.FollowOverlayManager;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;

public class AMapLayer extends MapBaseLayer implements OnThemeChangedListener, IVoiceController {
    @Override
    public String TAG() {
        return "AMapLayer";
    }

    /**
     * Returns true, and the layer pairs this with registering itself with ThemeManager at the end
     * of onCreate and removing itself at the start of onDestroy.
     */
    @Override
    public boolean useThemeListenerBySelf() {
        return true;
    }

    /**
     * 主页
     */
    public static final int TYPE_FOLLOW = 3;
    /**
     * 对讲
     */
    public static final int TYPE_TALKIE = 5;
    /**
     * 路线
     */
    public static final int TYPE_ROUTE = 6;
    /**
     * 搜索
     */
    public static final int TYPE_SEARCH = 7;
    /**
     * 搜索详情
     */
    public static final int TYPE_SEARCH_RESULT = 8;
    /**
     * 搜索多结果
     */
    public static final int TYPE_POI_SEARCH = 9;
    /**
     * 快捷搜索
     */
    public static final int TYPE_SEARCH_SHORTCUT = 10;

    /**
     * Read in onCreate with a default of -1, and used only for TYPE_SEARCH_SHORTCUT, where it is
     * passed on to MirrorDestinationDriver under the key "page".
     */
    public static final String KEY_TYPE_FOLLOW = "KEY_TYPE_FOLLOW";

    public static final String KEY_TYPE = "Type";

    private ViewGroup rootLayout;
    public static final String KEY_NEED_VOICE_HINT = "NEED_VOICE_HINT";

    private View mapShadowView;
    private MirrorMapView mapView;
    private FollowOverlayManager followOverlayManager;
    private MirrorImHelper imHelper;
    private MirrorMapDriverManager driverManager;
    /**
     * Set to true by the map-loaded listener in onCreate and never set back to false in this
     * class; both driverHost.isMapLoaded and isMapLoaded read it.
     */
    private final AtomicBoolean mapLoaded = new AtomicBoolean(false);
    /**
     * Set in onCreate so that the first onResume after creation does not call onResume and
     * onPhoneResume on the driver that was just added.
     */
    private boolean skipNextResume;
    private boolean fromMotoHome = false;

    public AMapLayer() {
        super();
        // Field initializers such as driverHost run after super() and before this line, so the
        // manager is given a non-null host.
        driverManager = new MirrorMapDriverManager(driverHost);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_amap;
    }

    public MirrorMapDriverManager getmDriverManager() {
        return driverManager;
    }

    /**
     * Handed to MirrorPoiSelectDriver only inside onCreate, so it must be set before onCreate
     * runs; a listener set later does not reach a driver that already exists.
     */
    private MirrorPoiSelectDriver.SpeechPoiSearchListener poiSearchListener;

    public void setPoiSearchListener(MirrorPoiSelectDriver.SpeechPoiSearchListener poiSearchListener) {
        this.poiSearchListener = poiSearchListener;
    }
    private MirrorMapDriverHost driverHost = new MirrorMapDriverHost() {
        @Override
        public MirrorMapView getMapView() {
            return mapView;
        }

        @Override
        public FollowOverlayManager getFollowOverLay() {
            return followOverlayManager;
        }

        @Override
        public Context getContext() {
            return AMapLayer.this.getContext();
        }

        // Looks up the id inside this layer's own view, so it needs getView() to be available,
        // which holds from onCreate onward.
        @Override
        public ViewGroup getContainer(int contentId) {
            return (ViewGroup) getView().findViewById(contentId);
        }

        // Left empty; resume events reach drivers through AMapLayer.onResume, which calls the top
        // driver directly.
        @Override
        public void onResume() {
        }

        @Override
        public MirrorImHelper getImHelper() {
            return imHelper;
        }

        @Override
        public boolean isMapLoaded() {
            return mapLoaded.get();
        }

    };

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        MapEngineController.get().setPreMapTypeGd();
        skipNextResume = true;
        rootLayout = (ViewGroup) view.findViewById(R.id.fl_root);
        mapShadowView = view.findViewById(R.id.v_map_shadow);
        // The shadow view hides the map until its surface is created or the map has loaded, and
        // both callbacks below clear it.
        mapShadowView.setBackgroundColor(AMapReflectUtil.getMapShadowColor());
        // In the CF package the shadow is hidden from the start.
        if (Config.isCFPackage()) {
            mapShadowView.setVisibility(View.GONE);
        }
        mapView = view.findViewById(R.id.map_view);
        mapView.setActionListener(new MirrorMapView.OnActionListener() {
            @Override
            public void onSurfaceCreated() {
                L.d(TAG(), "onSurfaceCreated()");
                mapShadowView.setVisibility(View.GONE);
                mapShadowView.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onZoomControlFinish(float zoom) {
                if (driverManager != null) {
                    MirrorBaseDriver driver = driverManager.getTop();
                    if (driver != null){
                        driver.onZoomControlFinish(zoom);
                    }
                }
            }
        });
        // When the map loads, the flag is set, then the overlay is told, then the top driver gets
        // the stored traffic setting before its own onMapLoaded, and finally the camera moves to
        // the current location.
        mapView.getMap().setOnMapLoadedListener(() -> {
            L.d(TAG(), "isMapLoaded = true");
            mapLoaded.set(true);
            if (followOverlayManager != null) {
                followOverlayManager.onMapLoaded();
            }
            if (driverManager != null) {
                MirrorBaseDriver driver = driverManager.getTop();
                if (driver != null) {
                    driver.setTrafficEnabled(SettingsDao.getInstance(getContext()).queryCurrentTraffic(getContext()));
                    driver.onMapLoaded();
                }
            }
            mapView.moveCurrentLocation();
            // If neither callback has hidden the shadow yet, it is cleared on the main thread 500
            // ms later.
            if (mapShadowView.getVisibility() == View.VISIBLE) {
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    mapShadowView.setVisibility(View.GONE);
                    mapShadowView.setBackgroundColor(Color.TRANSPARENT);
                }, 500);
            }
        });
        // The map view is created before FollowOverlayManager and MirrorImHelper, both of which
        // are built around it.
        mapView.create(null);
        followOverlayManager = new FollowOverlayManager(mapView, getContext().getResources());
        imHelper = new MirrorImHelper(mapView);
        // Without arguments, type stays 3 (TYPE_FOLLOW) and followType stays -1.
        int type = 3;
        int followType = -1;
        Bundle arg = getArguments();

        if (arg != null) {
            type = arg.getInt(KEY_TYPE, TYPE_FOLLOW);
            followType = arg.getInt(KEY_TYPE_FOLLOW, -1);
        }
        // driverManager is set in the constructor and nulled only in onDestroy, so it is present
        // here. Every branch except the follow ones is reached only when a bundle was supplied,
        // because type can differ from 3 only after reading arg, so arg.getString below cannot run
        // on null.
        if (driverManager != null) {
            if (type == TYPE_TALKIE) {
                driverManager.add(new MirrorTalkieDriver(), arg);
            } else if (type == TYPE_ROUTE) {
                // A route pushed from outside replaces the top driver, while any other route is
                // stacked above it.
                if (TextUtils.equals("push", arg.getString("ROUTE_FROM"))) {
                    driverManager.replace(new MirrorRouteDriver(), arg);
                } else {
                    driverManager.add(new MirrorRouteDriver(), arg);
                }
            } else if (type == TYPE_SEARCH) {
                L.d(TAG(), "startForResult MirrorSearchDriver");
                // Request code 0 marks this search, and onLayerResult finishes the whole layer
                // when a result with code 0 comes back.
                driverManager.startForResult(new MirrorSearchDriver(), arg, 0);
            } else if (type == TYPE_SEARCH_RESULT) {
                driverManager.add(new MirrorSearchDetailDriver(), arg);
            } else if (type == TYPE_POI_SEARCH) {
                MirrorPoiSelectDriver driver = new MirrorPoiSelectDriver();
                driver.setPoiSearchListener(poiSearchListener);
                driverManager.add(driver, arg);
            } else if (type == TYPE_FOLLOW) {
                driverManager.add(new MirrorFollowDriver());
            } else if (type == TYPE_SEARCH_SHORTCUT) {
                // The shortcut page clears the whole stack and starts MirrorDestinationDriver with
                // a fresh bundle that holds only the follow page number.
                Bundle bundle = new Bundle();
                bundle.putInt("page", followType);
                driverManager.replaceAll(new MirrorDestinationDriver(), bundle);
            } else {
                driverManager.add(new MirrorFollowDriver());
            }
        }
        ThemeManager.get().addMapThemeChangeListener(this);
    }

    public void addDriver(MirrorBaseDriver driver) {
        // Gives the driver an empty bundle rather than null arguments.
        addDriver(driver, new Bundle());
    }

    public void addDriver(MirrorBaseDriver driver, Bundle args) {
        if (driverManager != null) driverManager.add(driver, args);
    }

    public void replaceDriver(MirrorBaseDriver driver, Bundle args) {
        if (driverManager != null) driverManager.replace(driver, args);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false once the manager has been destroyed, so the back press is left to the
        // caller.
        return driverManager != null && driverManager.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The skip is consumed once. On later resumes the top driver gets both onResume and
        // onPhoneResume, while updatePageDomain below runs on every resume, including the skipped
        // one.
        if (skipNextResume) {
            skipNextResume = false;
        } else {
            if (driverManager != null) {
                MirrorBaseDriver driver = driverManager.getTop();
                if (driver != null) driver.onResume();
                if (driver != null) driver.onPhoneResume();
            }
        }
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public void onResumeAttach() {
        // Not subject to skipNextResume, so the top driver gets onResumeAttach even on the first
        // resume.
        super.onResumeAttach();
        if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver != null) driver.onResumeAttach();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver != null) driver.onPause();
            if (driver != null) driver.onPhonePause();
        }
    }

    @Override
    public void onActivityResume() {
        // Activity-level resume and pause reach the top driver only as phone events, unlike
        // onResume and onPause, which send both kinds.
        super.onActivityResume();
        if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver != null) driver.onPhoneResume();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver != null) driver.onPhonePause();
        }
    }

    @Override
    public void onSplitMirrorStart() {
        super.onSplitMirrorStart();
        if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver != null) driver.onSplitMirrorStart();
        }
    }

    @Override
    public void onSplitMirrorStop() {
        super.onSplitMirrorStop();
        if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver != null) driver.onSplitMirrorStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The start time is used only for the cost written to the log below.
        long time = System.currentTimeMillis();
        // The theme listener is removed first. Drivers, the overlay manager and the IM helper are
        // then released before the map view they were built on is destroyed.
        ThemeManager.get().removeMapThemeChangeListener(this);
        if (driverManager != null) {
            driverManager.onDestroy();
            driverManager = null;
        }
        if (followOverlayManager != null) {
            followOverlayManager.release();
            followOverlayManager = null;
        }
        if (imHelper != null) {
            imHelper.onDestroy();
            imHelper = null;
        }
        if (mapView != null) {
            mapView.setActionListener(null);
            mapView.destroy();
            mapView = null;
        }
        // rootLayout is assigned in onCreate, so this step expects onCreate to have run.
        rootLayout.removeAllViews();
        driverHost = null;
        L.d(TAG(), "onDestroy(@" + hashCode() + ")" + " cost : " +
                (System.currentTimeMillis() - time));
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public void onLayerResult(int requestCode, int resultCode, Bundle resultData) {
        super.onLayerResult(requestCode, resultCode, resultData);
        // Only request code 0, the search started in onCreate, closes the layer. Other codes (a
        // layer that a driver started for a result) go to the top driver.
        if (requestCode == 0) {
            finish();
        } else if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver != null) driver.onLayerResult(requestCode, resultCode, resultData);
        }
    }

    /**
     * Returns the camera zoom, or -1 when the map view is gone or the map has no camera position.
     */
    public float getMapLevel() {
        if (mapView != null) {
            AMap aMap = mapView.getMap();
            if (aMap != null && aMap.getCameraPosition() != null) {
                return aMap.getCameraPosition().zoom;
            }
        }
        return -1.0f;
    }

    @Override
    public String getStatFriendlyName() {
        return "地图界面";
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (mapView != null) mapView.onThemeChanged(theme);
        if (driverManager != null) driverManager.dispatchThemeChanged(theme);
    }

    /**
     * Decides whether the map may be left. With more or fewer than one driver it pops one and
     * returns false. With one driver it returns true for follow. For a search detail or route it
     * returns false and swaps in a fresh layer. Any other single driver, or a missing manager,
     * returns true. For example, a route over follow gives a count of 2, so the route is popped
     * and false is returned.
     */
    public boolean needExit() {
        if (driverManager != null) {
            if (driverManager.getDriverCount() != 1) {
                driverManager.onBackPressed();
                return false;
            } else {
                MirrorBaseDriver driver = driverManager.getTop();
                if (driver instanceof MirrorFollowDriver) {
                    return true;
                } else if (driver instanceof MirrorSearchDetailDriver || driver instanceof MirrorRouteDriver) {
                    // The new layer gets no arguments, so its onCreate opens on the follow driver.
                    LayerManager.get().replaceAll(new AMapLayer());
                    return false;
                }
            }
        }
        return true;
    }

    public MirrorBaseDriver getTopDriver() {
        if (driverManager != null) return driverManager.getTop();
        return null;
    }

    public void onSpeechZoomIn() {
        MirrorBaseDriver driver = getTopDriver();
        if (driver != null) {
            driver.onSpeechZoomIn();
        }
    }

    public void onSpeechZoomOut() {
        MirrorBaseDriver driver = getTopDriver();
        if (driver != null) {
            driver.onSpeechZoomOut();
        }
    }

    public void moveCurrentLocation() {
        if (null != mapView) {
            mapView.moveCurrentLocation();
        }
    }

    /**
     * Does nothing when the map view is gone. Otherwise it sets traffic on the map, then on the
     * top driver, which is the same order onMapLoaded uses.
     */
    public void setTrafficEnabled(boolean enable) {
        if (null != mapView) {
            mapView.setTrafficEnable(enable);
            if (driverManager != null) {
                MirrorBaseDriver driver = driverManager.getTop();
                if (driver != null) {
                    driver.setTrafficEnabled(enable);
                }
            }
        }
    }

    /**
     * Only MirrorFollowDriver handles the car mode click; it is ignored when any other driver is
     * on top.
     */
    public void onSpeechCarModeClick() {
        if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver instanceof MirrorFollowDriver) {
                ((MirrorFollowDriver) driver).onSpeechCarModeClick();
            }
        }
    }

    @Override
    public void onPlayImStart(String userId) {
        if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver != null) driver.onPlayImStart(userId);
        }
    }

    @Override
    public void onPlayImPause() {
        if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver != null) driver.onPlayImPause();
        }
    }

    @Override
    public void onPlayImEnd() {
        if (driverManager != null) {
            MirrorBaseDriver driver = driverManager.getTop();
            if (driver != null) driver.onPlayImEnd();
        }
    }

    @Override
    public String[] getBizTypes() {
        MirrorBaseDriver driver = getTopDriver();
        // There is no layer-level default, so null is returned when the top driver has no biz
        // types or an empty array.
        if (driver != null && driver.getBizTypes() != null && driver.getBizTypes().length != 0) {
            //如果顶部Driver中自定义了biztypes，就使用自定义的biztypes
            return driver.getBizTypes();
        }
        return null;
    }

    /**
     * The patterns are used with matches(), so the whole keyword must fit. The optional groups let
     * both "打开路况" and "打开实时路况" open traffic, and both "北朝上" and "正北朝上" select north up.
     */
    private static final Pattern zoomInPattern = Pattern.compile("放大地图");
    private static final Pattern zoomOutPattern = Pattern.compile("缩小地图");
    private static final Pattern openTrafficPattern = Pattern.compile("打开(实时)?路况");
    private static final Pattern closeTrafficPattern = Pattern.compile("关闭(实时)?路况");
    private static final Pattern headUpPattern = Pattern.compile("车头向上|车头朝上");
    private static final Pattern northUpPattern = Pattern.compile("正?北向上|正?北朝上");

    public boolean isFromMotoHome() {
        return fromMotoHome;
    }

    public void setFromMotoHome(boolean fromMotoHome) {
        this.fromMotoHome = fromMotoHome;
    }

    @Override
    public boolean mvwSuccess(final String keyword, IProcessInterceptor interceptor) {
        // 处理地图放大/缩小、开启/关闭路况、车头向上/北向上提前到各个Driver前执行
        MvWDispatcher dispatcher = MvWDispatcher.get();
        VoicePresenter voicePresenter = VoicePresenter.getPresenter();
        L.d(TAG(), "mvwSuccess = " + keyword + ",isAlive = " + voicePresenter.isAlive());
        // The layer handles these commands itself only when the dispatcher supports MVW orders,
        // the voice presenter is not alive and the map view still exists. Otherwise every keyword
        // goes to the top driver.
        if (dispatcher.supportMvwOrder() && !voicePresenter.isAlive() && mapView != null) {
            if (zoomInPattern.matcher(keyword).matches()) {
                ((TextureMapView) mapView).post(this::onSpeechZoomIn);
                return true;
            } else if (zoomOutPattern.matcher(keyword).matches()) {
                ((TextureMapView) mapView).post(this::onSpeechZoomOut);
                return true;
            } else if (openTrafficPattern.matcher(keyword).matches()) {
                ((TextureMapView) mapView).post(() -> setTrafficEnabled(true));
                return true;
            } else if (closeTrafficPattern.matcher(keyword).matches()) {
                ((TextureMapView) mapView).post(() -> setTrafficEnabled(false));
                return true;
            } else if (headUpPattern.matcher(keyword).matches()) {
                ((TextureMapView) mapView).post(() -> {
                    // If the car is already locked and heading up, only the "already" prompt is
                    // spoken. Otherwise onSpeechCarModeClick toggles the mode, which only works
                    // when MirrorFollowDriver is on top.
                    if (getTopDriver() != null) {
                        FollowOverlayManager followOverlayManager = getTopDriver().getFollowOverLay();
                        if (followOverlayManager != null && followOverlayManager.isCarLock() && followOverlayManager.isHeadUp()) {
                            VoiceBridge.getImpl().ttsDirection(
                                    MainApplication.getInstance().getString(R.string.speech_navi_head_up_already), true);
                        } else {
                            onSpeechCarModeClick();
                        }
                    }
                });
                return true;
            } else if (northUpPattern.matcher(keyword).matches()) {
                ((TextureMapView) mapView).post(() -> {
                    // Mirrors the head-up case: a locked car that is not heading up counts as
                    // already facing north.
                    if (getTopDriver() != null) {
                        FollowOverlayManager followOverlayManager = getTopDriver().getFollowOverLay();
                        if (followOverlayManager != null && followOverlayManager.isCarLock() && !followOverlayManager.isHeadUp()) {
                            VoiceBridge.getImpl().ttsDirection(
                                    MainApplication.getInstance().getString(R.string.speech_navi_north_up_already), true);
                        } else {
                            onSpeechCarModeClick();
                        }
                    }
                });
                return true;
            }
        }
        // A keyword that matched no pattern, or that arrived while the guard failed, is decided by
        // the top driver, and false is returned when there is none.
        MirrorBaseDriver driver = getTopDriver();
        if (driver != null) {
            return driver.mvwSuccess(keyword, interceptor);
        }
        return false;
    }

    @Override
    public List<String> getMvwWords() {
        // The top driver's words take precedence. Only with no driver does the layer offer its own
        // list, which holds one spoken form for each of the six commands above.
        MVWListener driver = getTopDriver();
        if (driver != null) {
            return driver.getMvwWords();
        }
        return Arrays.asList("放大地图", "缩小地图", "车头朝上", "北朝上", "打开路况", "关闭路况");
    }

    public boolean isMapLoaded() {
        return mapLoaded.get();
    }

    /**
     * 获取车头或者北向标识
     */
    public boolean isHeadUp() {
        // Returns false when the manager is gone, no driver is on top, or the driver has no follow
        // overlay.
        if (driverManager != null) {
            if (getTopDriver() != null) {
                FollowOverlayManager followOverlayManager = getTopDriver().getFollowOverLay();
                if (followOverlayManager != null) {
                    return followOverlayManager.isHeadUp();
                }
            }
        }
        return false;
    }

    /**
     * Leaves the map untouched when there is no overlay. "head" is reported as false in 3D mode,
     * so head-up with 3D on gives head=false and navi3DModel=true.
     */
    public void putHeadUp(Map<String, Boolean> map) {
        if (driverManager != null) {
            if (getTopDriver() != null) {
                FollowOverlayManager followOverlayManager = getTopDriver().getFollowOverLay();
                if (followOverlayManager != null) {
                    map.put("lock", followOverlayManager.isCarLock());
                    map.put("head", followOverlayManager.isHeadUp() && !followOverlayManager.is3DMode());
                    map.put("navi3DModel", followOverlayManager.is3DMode());
                }
            }
        }
    }
}
