/*
 * Hosts a MirrorNaviMap and an IVirtualNaviView overlay for the mirrored navigation page, and
 * forwards navigation callbacks to them: turn and lane info, cameras, traffic and junction
 * crosses. onCreate must run first. Its initMap finds the map, creates the model-cross overlay and
 * registers a map-loaded listener. That listener's onMapLoaded places the car's center point and
 * the route overlay rect from the projected screen or view-area geometry. Recognised wake words
 * are matched against the regex fields in mvwSuccess and sent, mostly on the main thread, to
 * handlers that change head-up, zoom, traffic, broadcast or theme state through NaviDataManager
 * and ThemeSetting.
 */
package net.fennora.sytaren.navi.virtual;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.view.AMapModeCrossOverlay;
import com.amap.api.reflect.AMapReflectUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.inter.IVirtualNaviView;
import net.fennora.sytaren.navi.layer.MirrorNaviMap;
import net.fennora.sytaren.navi.layer.helper.UserMarkerHelper;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.presenter.overlay.NaviModelCrossOverLay;
import net.fennora.sytaren.navi.speech.SlaverChat;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.navi.utils.NavigationUtil;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.Protocol;

/**
 * navi content
 */
public class NaviContent extends IMapContent implements MVWListener {
    private static final String TAG = "NaviContent";

    public static final Pattern BACK_RECOVER = Pattern.compile("(回自车)|(返回((当前)|(车辆)|(自车))位置)|((退出)|(取消))移图");
    private static final Pattern navigationSettingPattern = Pattern.compile("((打开)|(我的)|(导航))?(设置)");
    private static final Pattern threeDModePattern = Pattern.compile("3D模式");
    /**
     * Also matches a bare 3D模式, but mvwSuccess tests threeDModePattern first. That exact phrase
     * therefore goes to setHeadUp3D, and only the other forms, such as 车头朝上 or 三维视图, reach
     * enableHeadUp.
     */
    public static final Pattern HEAD_UP = Pattern.compile("(车头[向朝]上)|((地图|(切换)(到)?)?3D(模式|视图)(显示)?)|(三维视图(显示)?)");
    private static final Pattern twoDModePattern = Pattern.compile("(正?北[向朝]上)|((地图|(切换)(到)?)?2D(模式|视图)(显示)?)|(二维视图(显示)?)");
    private static final Pattern openTrafficPattern = Pattern.compile("打开(实时)?路况");
    private static final Pattern closeTrafficPattern = Pattern.compile("关闭(实时)?路况");
    /**
     * Used with matches(), so the whole utterance must be one of these bare verbs. A longer phrase
     * such as 停止导航 fails here and is caught by stopNaviPattern instead.
     */
    private static final Pattern exitNaviPattern = Pattern.compile("((停止)|(退出)|(取消)|(关闭))");
    private static final Pattern exitSeeAllPattern = Pattern.compile("((退出)|(取消))((预览)|(查看全程))");
    private static final Pattern routeOverviewPattern = Pattern.compile("全览(小窗)?|(预览|查看)全程|航线预览");
    private static final Pattern NAVI_ROUTE_PATTERN = Pattern.compile("(切换路线)|(换条路)|(删除路线)");
    private static final Pattern zoomInPattern = Pattern.compile("放大地图");
    private static final Pattern zoomOutPattern = Pattern.compile("缩小地图");
    private static final Pattern autoModePattern = Pattern.compile("自动模式");
    private static final Pattern dayModePattern = Pattern.compile("白天模式");
    private static final Pattern nightModePattern = Pattern.compile("夜间模式");
    private static final Pattern remainTimePattern = Pattern.compile("还有多久");
    private static final Pattern remainDistancePattern = Pattern.compile("还有多远");
    /**
     * Checked before closeBroadcastPattern. 关闭静音模式 matches here and turns broadcast on, while a
     * bare 静音模式 fails this whole-string match and reaches the close branch.
     */
    private static final Pattern openBroadcastPattern = Pattern.compile("(((取消)|(关闭))(静音模式))|(打开语音播报)|(语音播报)");
    private static final Pattern closeBroadcastPattern = Pattern.compile("(关闭语音播报)|(静音模式)");
    private static final Pattern refreshPattern = Pattern.compile("刷新");
    private static final Pattern REFRESH_ROUTE_PATTERN = Pattern.compile("继续导航");
    private static final Pattern stopNaviPattern = Pattern.compile("((停止)|(取消)|(结束))(导航)?");

    /**
     * Cover shown over the map until the map reports its first action; the listener set in initMap
     * hides it then.
     */
    private View mapShadowView;
    protected NaviModelCrossOverLay mModelCrossOverLay;
    /**
     * Set by onMapLoaded; until then getVisibleNaviPageAMap returns null even though the view
     * exists.
     */
    private boolean mapLoaded;
    /**
     * Found in initMap and cast to AMapNaviView throughout. onDestroy sets it to null, so posted
     * callbacks that re-check it do nothing.
     */
    protected MirrorNaviMap vNaviMap;
    /**
     * Reused rect, filled in onMapLoaded and handed to the route overlay options.
     */
    private final Rect routeOverlayRect = new Rect();
    /**
     * Overlay for HUD, lane, cross, camera and traffic; every forwarding method below skips its
     * work when this is null.
     */
    private IVirtualNaviView naviView;

    public NaviContent(IMapParent parentProvider, boolean isFirst) {
        super(parentProvider, isFirst);
    }

    /**
     * Reports the stop as coming from the mirror main page by click, even when a voice command
     * triggered it.
     */
    private void stopNavigation() {
        NaviDataManager.get().stopNavigation(NavigationPage.MIRROR_NAVI_MAIN,NavigationStopType.CLICK);
    }

    /**
     * Speaks the preview text unless TTS is muted for the map's context; an empty preview string
     * is not played.
     */
    private void showPreviewTts() {
        if (vNaviMap != null && !NavigationUtil.isTTSMute(vNaviMap.getContext())) {
            String previewString = NaviDataManager.get().getPreviewTTS();
            if (previewString.length() > 0) {
                VoiceController.getController().startPlay(vNaviMap.getContext(), 1, previewString);
            }
        }
        // Switches to show mode 2 unless the map already reports route overview, so a repeated
        // overview command leaves the mode as it is.
        if(vNaviMap != null && !vNaviMap.isRouteOverviewNow()) {
            vNaviMap.setShowMode(2);
        }
    }

    /**
     * Sets the 3D head-up flag at once, then after one second on the main thread runs onLifeCycle.
     * That method reads isHeadUp_3d from the navigation setting, so the show-mode cycle only
     * happens if the setting reflects the flag by then. The null check here is made before
     * posting, but onLifeCycle checks again when it runs.
     */
    private void setHeadUp3D() {
        NaviDataManager.get().setHeadUp_3D(true);
        if(vNaviMap != null){
            CBThreadPoolExecutor.runOnMainThread(() -> onLifeCycle(true),1000);
        }
    }

    private void enableHeadUp() {
        NaviDataManager.get().setHeadUp(true);
    }

    private void disableHeadUp() {
        NaviDataManager.get().setHeadUp(false);
    }

    /**
     * Zooms one step only while the camera zoom is below the map's maximum. At the limit it shows
     * a toast instead: on the virtual map when the car reports isNiProduct, otherwise as a normal
     * toast. A missing map view or AMap makes it a no-op.
     */
    private void zoomIn() {
        if (vNaviMap != null) {
            AMap aMap = vNaviMap.getMap();
            if(aMap == null) {
                return;
            }
            if(aMap.getCameraPosition().zoom < aMap.getMaxZoomLevel()) {
                vNaviMap.zoomIn();
            }  else {
                if(PXCService.getInstance(mContext).getPXCForCar().isNiProduct()){
                    MToast.showOnVirtualMap(R.string.is_max_zoom);
                }else{
                    MToast.show(R.string.is_max_zoom);
                }
            }
        }
    }

    /**
     * Mirror of zoomIn, checked against the minimum zoom level.
     */
    private void zoomOut() {
        if (vNaviMap != null) {
            AMap aMap = vNaviMap.getMap();
            if(aMap == null) {
                return;
            }
            if(aMap.getCameraPosition().zoom > aMap.getMinZoomLevel()) {
                vNaviMap.zoomOut();
            } else {
                if(PXCService.getInstance(mContext).getPXCForCar().isNiProduct()){
                    MToast.showOnVirtualMap(R.string.is_min_zoom);
                }else{
                    MToast.show(R.string.is_min_zoom);
                }
            }
        }
    }


    /**
     * Skipped while the root view is detached. Logo position is set to 2 on every call; the bottom
     * margin from the port dimension is set only in safe-area portrait.
     */
    private void updateLogoMargin() {
        if(!mRoot.isAttachedToWindow()){
            return;
        }
        boolean isSafeAreaPort = OrientationManager.get().isSafeAreaPort(mContext);
        if (vNaviMap != null) {
            vNaviMap.getAMap().getUiSettings().setLogoPosition(2);
        }
        if (isSafeAreaPort && vNaviMap != null) {
            vNaviMap.getAMap().getUiSettings().setLogoBottomMargin(DimenUtil.getDimensionPixelSize(mContext, R.dimen.mirror_logo_port_content_height));
        }
    }

    @Override
    protected View createRootView() {
        // Picks one of four layouts. The product type chooses the moto or plain family, and
        // safe-area portrait chooses the port variant within it.
        boolean isNiProduct = PXCService.getInstance(mContext).getPXCForCar().isNiProduct();
        if (isNiProduct) {
            return LayoutInflater.from(mContext).inflate(OrientationManager.get().isSafeAreaPort(mContext) ? R.layout.virtual_navi_view_moto_port : R.layout.virtual_navi_moto_view, null);
        }
        return LayoutInflater.from(mContext).inflate(OrientationManager.get().isSafeAreaPort(mContext) ? R.layout.virtual_navi_view_port : R.layout.virtual_navi_view, null);
    }

    @Override
    public List<String> getMvwWords() {
        // Wake words handed to the speech layer. mvwSuccess decides which recognised words this
        // page acts on, and it returns false for any it doesn't match.
        return Arrays.asList(
                "继续导航",
                "全览",
                "躲避拥堵",
                "避免收费",
                "不走高速",
                "高速优先",
                "导航设置",
                "打开设置",
                "静音模式",
                "语音播报",
                "还有多久",
                "前方怎么走",
                "2D模式",
                "3D模式",
                "白天模式",
                "夜间模式",
                "夜晚模式",
                "自动模式",
                "切换路线",
                "换条路",
                "停止导航",
                "打开实时路况",
                "关闭实时路况",
                "回到当前位置",
                "回到自车位置",
                "退出移图",
                "取消移图",
                "正北向上",
                "正北朝上",
                "我的公司",
                "我要去公司",
                "回公司",
                "我要回家",
                "我的家",
                "目的地搜索",
                "收藏这里",
                "去这里");
    }

    /**
     * Fills the caller's map only when the map view exists; otherwise the map is left untouched.
     * head is true only for 2D head-up: onUpdateNaviSetting sets navi mode 0 when head-up is on,
     * and 3D overrides it. map and lock are always true here.
     */
    public void getTopFollowState(Map<String, Boolean> topState) {
        if (vNaviMap != null) {
            boolean isHeadUp3D = NaviDataManager.get().isHeadUp_3D();
            topState.put("map", true);
            topState.put("head", !isHeadUp3D && ((AMapNaviView) vNaviMap).getNaviMode() == 0);
            topState.put("lock", true);
            topState.put("navi3DModel",NaviDataManager.get().isHeadUp_3D());
        }
    }




    /**
     * Pushes the theme to both map and overlay. onCreate calls this right after initMap, so both
     * start with the current map theme.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (vNaviMap != null) {
            vNaviMap.onThemeChanged(theme);
        }
        if (naviView != null) {
            naviView.onThemeChanged(theme);
        }
    }

    /**
     * Returns null until the map-loaded callback has run, even when vNaviMap is already set.
     */
    @Override
    public AMap getVisibleNaviPageAMap() {
        if (mapLoaded && vNaviMap != null) {
            return vNaviMap.getMap();
        }
        return null;
    }

    /**
     * Tests the words against the patterns in order; the first whole-string match wins and returns
     * true to mark the words consumed. Map actions are posted to the main thread, while the day,
     * night and auto theme modes are set directly on the calling thread.
     */
    @Override
    public boolean mvwSuccess(String words, IProcessInterceptor iProcessInterceptor) {
        if (exitNaviPattern.matcher(words).matches() || stopNaviPattern.matcher(words).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::stopNavigation);
            return true;
        } else if (routeOverviewPattern.matcher(words).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::showPreviewTts);
            return true;
        } else if (threeDModePattern.matcher(words).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::setHeadUp3D);
            return true;
        } else if (HEAD_UP.matcher(words).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::enableHeadUp);
            return true;
        } else if (twoDModePattern.matcher(words).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::disableHeadUp);
            return true;
        } else if (zoomInPattern.matcher(words).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::zoomIn);
            return true;
        } else if (zoomOutPattern.matcher(words).matches()) {
            CBThreadPoolExecutor.runOnMainThread(this::zoomOut);
            return true;
        } else if (openTrafficPattern.matcher(words).matches()) {
            CBThreadPoolExecutor.runOnMainThread(() -> onSpeechTraffic(true));
            return true;
        } else if (closeTrafficPattern.matcher(words).matches()) {
            CBThreadPoolExecutor.runOnMainThread(() -> onSpeechTraffic(false));
            return true;
        } else if (dayModePattern.matcher(words).matches()) {
            ThemeSetting.setMapMode(MainApplication.getInstance(), ThemeMode.LIGHT);
            return true;
        } else if (nightModePattern.matcher(words).matches()) {
            ThemeSetting.setMapMode(MainApplication.getInstance(), ThemeMode.DARK);
            return true;
        } else if (autoModePattern.matcher(words).matches()) {
            ThemeSetting.setMapMode(MainApplication.getInstance(), ThemeMode.AUTO);
            return true;
        } else if (openBroadcastPattern.matcher(words).matches()) {
            // Only switches from 0 to 1. If broadcast is already on, or in any other mode, nothing
            // changes, but the words are still reported as handled.
            if (NaviDataManager.get().getNavigationSetting().broadcastMode() == 0) {
                CBThreadPoolExecutor.runOnMainThread(() -> NaviDataManager.get().setBroadcastMode(1,ActionFrom.FROM_CLICK));
            }
            return true;
        } else if (closeBroadcastPattern.matcher(words).matches()) {
            // Only switches from 1 to 0, the reverse of the open branch.
            if (NaviDataManager.get().getNavigationSetting().broadcastMode() == 1) {
                CBThreadPoolExecutor.runOnMainThread(() -> NaviDataManager.get().setBroadcastMode(0,ActionFrom.FROM_CLICK));
            }
            return true;

        }else if(SlaverChat.PATTERN_SEE_ALL.matcher(words).matches()){
            // The see-all patterns are tested after routeOverviewPattern, so a phrase matching
            // both is handled by showPreviewTts instead.
            CBThreadPoolExecutor.runOnMainThread(this::onSeeAll);
            return true;

        }else if(SlaverChat.PATTERN_EXIT_SEE_ALL.matcher(words).matches()){
            CBThreadPoolExecutor.runOnMainThread(this::exitSeeAll);
            return true;

        }
        return false;
    }

    /**
     * Order matters: initMap must run before onThemeChanged so the map view gets the starting
     * theme, and naviView is looked up before that call too.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initMap(savedInstanceState);
        naviView = (IVirtualNaviView) findViewById(R.id.navi_view);
        onThemeChanged(ThemeManager.get().getMapTheme());
    }

    /**
     * Clears the map-loaded listener before destroying, so a late load callback can't run
     * onMapLoaded on a destroyed map. naviView and mModelCrossOverLay keep their references after
     * being told to destroy.
     */
    @Override
    public void onDestroy() {
        if (vNaviMap != null) {
            vNaviMap.setOnMapLoadedListener(null);
            vNaviMap.destroy();
            vNaviMap = null;
        }
        if (naviView != null) {
            naviView.onDestroy();
        }
        if(mModelCrossOverLay != null)
            mModelCrossOverLay.onDestroy();
    }

    @Override
    public void onGpsClose() {
        if (naviView != null) {
            naviView.onGpsClose();
        }
    }

    @Override
    public void onGpsOpen() {
    }

    @Override
    public void onHideCross() {
        if (naviView != null) {
            naviView.onHideCross();
        }
    }




    @Override
    public void onHideLaneInfo() {
        if (naviView != null) {
            naviView.onHideLaneInfo();
        }
    }

    /**
     * Also hides the plain cross image, because onShowModelCross shows its rendered result through
     * naviView.onShowCross. The overlay's drawing is removed whether or not naviView exists.
     */
    @Override
    public void onHideModelCross() {
        if (naviView != null) {
            naviView.onHideModelCross();
            onHideCross();
        }

        if(mModelCrossOverLay != null)
            mModelCrossOverLay.removeModelCrossOverLay();
    }

    /**
     * Acts only when visible and the navigation setting is in 3D head-up. It sets show mode 1,
     * then 3, then 1 again after 100 ms. The delayed task re-checks vNaviMap because onDestroy may
     * have cleared it in the meantime.
     */
    public void onLifeCycle(boolean visible) {
        if (vNaviMap != null) {
            if (NaviDataManager.get().getNavigationSetting().isHeadUp_3d() && visible) {
                ((AMapNaviView) vNaviMap).setShowMode(1);
                ((AMapNaviView) vNaviMap).setShowMode(3);
                ((AMapNaviView) vNaviMap).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (vNaviMap != null) {
                            ((AMapNaviView) vNaviMap).setShowMode(1);
                        }
                    }
                }, 100);
            }
        }
    }




    /**
     * Marks the map usable and joins the room. When the overlay view exists, it then sets the
     * car's center point and the route overlay rect from the current geometry. For isNiProduct
     * cars the logo update is posted 200 ms later.
     */
    protected void onMapLoaded() {
        mapLoaded = true;
        boolean isSafeAreaPort =  OrientationManager.get().isSafeAreaPort(mContext);
        if (vNaviMap != null) {
            vNaviMap.joinRoom(true);
        }
        if (naviView != null) {
            double x;
            double y;
            // Safe-area portrait starts from half the width and 70% of the height. These fractions
            // are used as they are when no capture config is available.
            if (isSafeAreaPort) {
                x = 0.5d;
                y = 0.7f;
                // With a capture config, the center is recomputed in pixels: first over the whole
                // device, then over the first view area, then over that area's safe area. Each
                // later step overrides the earlier one.
                Protocol.ReqConfigCapture reqConfigCapture = MediaProjectService.getInstance().getReqConfigCapture();
                if (reqConfigCapture != null) {
                    int width = reqConfigCapture.getDeviceWidth();
                    int height = reqConfigCapture.getDeviceHeight();
                    float centerX = (float) (width * 0.5d);
                    float centerY = (float) (height * (double) 0.7f);
                    Protocol.ViewAreaConfig viewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
                    if (viewAreaConfig != null) {
                        List<Protocol.ViewArea> viewAreas = viewAreaConfig.getViewAreas();
                        if (viewAreas != null) {
                            // Only the first view area in the list is used.
                            Protocol.ViewArea viewArea = viewAreas.get(0);
                            if (viewArea != null) {
                                width = viewArea.getWidth();
                                height = viewArea.getHeight();
                                centerX = (float) (width * 0.5d + viewArea.getOriginX());
                                centerY = (float) (height * (double) 0.7f + viewArea.getOriginY());
                                // Safe-area offsets are added to the view-area origin. Example: a
                                // 1080x1600 view area at (0,100) with a 1000x1500 safe area at
                                // (40,50) gives centerX 500+0+40 = 540 and centerY 1050+100+50 =
                                // 1200.
                                Protocol.ViewArea safeArea = viewArea.getSafeArea();
                                if(safeArea != null){
                                    int safeWidth = safeArea.getWidth();
                                    int safeHeight = safeArea.getHeight();
                                    centerX = (float) (safeWidth * 0.5d + viewArea.getOriginX() + safeArea.getOriginX());
                                    centerY = (float) (safeHeight * (double) 0.7f + viewArea.getOriginY() + safeArea.getOriginY());
                                }
                            }
                        }
                    }
                    L.d(TAG, "width = " + width + " height = " + height + ", marginLeft = " + centerX + ", marginTop = " + centerY);
                    // The pixel center is turned back into fractions of width and height, which
                    // stay those of the view area even when a safe area was applied. The example
                    // above gives x = 540/1080 = 0.5 and y = 1200/1600 = 0.75.
                    x = centerX / width;
                    y = centerY / height;
                }
            } else {
                // Landscape centers the car in the space beside the HUD. A view width of 1920 and
                // a HUD width of 480 give centerLeft = 1920 - 720 = 1200, so x = 0.625, with y
                // fixed at 0.65.
                double width = naviView.getViewWidth();
                double centerLeft = width - ((width - naviView.getHudWidth()) / 2.0);
                x = centerLeft / width;
                y = 0.65f;
            }
            L.d(TAG, "x = " + x + " y = " + y);
            setMapCenterPoint(x, y);
            // Portrait uses 108 dp left and right and 198 dp top. Landscape uses the HUD width in
            // pixels as left, 40 dp top and 0 right.
            int left = DimenUtil.dp2PixelSize(mContext, 108);
            int top = DimenUtil.dp2PixelSize(mContext, 198);
            int right = left;
            if (isSafeAreaPort) {
                routeOverlayRect.left = left;
                routeOverlayRect.top = top;
                routeOverlayRect.right = right;
            } else {
                routeOverlayRect.left = (int) naviView.getHudWidth();
                routeOverlayRect.top = DimenUtil.dp2PixelSize(mContext, 40);
                routeOverlayRect.right = 0;
            }
            // Bottom is 108 dp in both orientations, since it reuses left.
            routeOverlayRect.bottom = left;
            if (vNaviMap != null) {
                AMapNaviViewOptions options = vNaviMap.getViewOptions();
                options.getRouteOverlayOptions().setRect(routeOverlayRect);
                ((AMapNaviView) vNaviMap).setViewOptions(options);
            }
        }
        if (vNaviMap != null) {
            // logoLeftMargin, stored by setLogoMargin, is only logged here. The delayed
            // updateLogoMargin sets the logo position and bottom margin instead.
            L.d(TAG, "onMapLoaded: setLogoLeftMargin(logoLeftMargin) = " + logoLeftMargin);
            boolean isNiProduct = PXCService.getInstance(mContext).getPXCForCar().isNiProduct();
            if (isNiProduct) {
                ((AMapNaviView) vNaviMap).postDelayed(this::updateLogoMargin, 200);
            }
        }
    }



    /**
     * The traffic bar is refreshed with every navi info update, and only while the overlay view
     * exists.
     */
    @Override
    public void onNaviInfoUpdate(NavigationPathData pathData, AMapNaviLocation location, NavigationInfo naviInfo) {
        if (naviView != null) {
            naviView.onUpdateNaviInfo(naviInfo);
            onTrafficStatusUpdate(pathData,naviInfo);
        }
    }

    /**
     * Re-reads the stored traffic choice on each resume and applies it to the traffic line. Unlike
     * onUpdateNaviSetting, it doesn't touch the AMap layer's own traffic flag.
     */
    @Override
    public void onResume() {
        if (vNaviMap != null) {
            vNaviMap.onResume();
        }
        boolean isTurnOn = SettingsDao.getInstance(mContext).queryCurrentNaviTraffic(mContext);
        if (null != vNaviMap) {
            AMapNaviViewOptions options = vNaviMap.getViewOptions();
            options.setTrafficLine(isTurnOn);
            ((AMapNaviView) vNaviMap).setViewOptions(options);
        }
    }



    /**
     * Delegates to the user marker helper with false; nothing happens if the map or the helper is
     * missing.
     */
    public void onSeeAll() {
        if (vNaviMap != null) {
            UserMarkerHelper markerHelper = vNaviMap.getUserMarkerHelper();
            if (markerHelper != null) {
                markerHelper.onSeeAllClick(false);

            }
        }
    }

    public void exitSeeAll() {
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] amapServiceAreaInfo) {
        if (naviView != null) {
            naviView.onServiceAreaUpdate(amapServiceAreaInfo);
        }
    }

    /**
     * A null cross, a missing bitmap or a recycled bitmap hides the cross rather than showing an
     * unusable image.
     */
    @Override
    public void onShowCross(AMapNaviCross aMapNaviCross) {
        super.onShowCross(aMapNaviCross);
        L.d(TAG, "onShowCross: aMapNaviCross = " + aMapNaviCross);
        if (aMapNaviCross == null) {
            onHideCross();
        } else {
            Bitmap bitmap = aMapNaviCross.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                onHideCross();
                return;
            }
            if (naviView != null) {
                naviView.onShowCross(bitmap);
            }
        }
    }

    @Override
    public void onShowLaneInfo(AMapLaneInfo aMapLaneInfo) {
        if (naviView != null) {
            naviView.onShowLaneInfo(aMapLaneInfo);
        }
    }

    /**
     * A prebuilt model-cross bitmap is shown in the same slot as the plain cross.
     */
    @Override
    public void onShowModelCross(Bitmap bitmap) {
        if (naviView != null) {
            naviView.onShowCross(bitmap);
        }
    }
    /**
     * Needs the overlay created in initMap, and a null cross hides the model cross. Otherwise the
     * overlay view switches to model-cross mode. Then, 50 ms later on the main thread, the overlay
     * renders the cross into naviView's cross area and reports back through the callback.
     */
    @Override
    public void onShowModelCross(AMapModelCross aMapModelCross) {
        if(mModelCrossOverLay == null){
            L.w(TAG,"onShowModelCross() return because mModelCrossOverLay null");
            return;
        }
        if (aMapModelCross == null) {
            onHideModelCross();
        } else {
            if (naviView != null) {
                naviView.onShowModelCross();
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    mModelCrossOverLay.draw(aMapModelCross, naviView.getCrossArea(), new AMapModeCrossOverlay.OnCreateBitmapFinish() {
                        @Override
                        public void onGenerateComplete(Bitmap bitmap, int i) {
                            // Result code 0 means a bitmap was produced and is shown. Any other
                            // code hides both the model cross and the plain cross.
                            if(i==0){
                                if (naviView != null) {
                                    naviView.onShowCross(bitmap);
                                }
                            }else{
                                onHideModelCross();
                            }
                        }
                    });
                },50);
            }
        }
    }

    /**
     * Only updates the stored setting. The map's traffic layer is changed in onUpdateNaviSetting,
     * which compares the setting with aMap.isTrafficEnabled.
     */
    public void onSpeechTraffic(boolean open) {
        NaviDataManager.get().setNavTrafficOpen(open);
    }

    /**
     * Passes the route's total length, the remaining distance and the per-segment statuses to the
     * overlay. Whenever the path data holds a path, info must be non-null, since it is read
     * without a check.
     */
    @Override
    public void onTrafficStatusUpdate(NavigationPathData naviPathData, NavigationInfo info) {
        if(naviView != null){
            if(naviPathData != null ) {
                AMapNaviPath path = naviPathData.getPath();
                if(path != null){
                    int allLength = path.getAllLength();
                    List list = path.getTrafficStatuses();
                    naviView.onUpdateTraffic(allLength, info.getRetainAllDistance(), list);
                }
            }
        }
    }

    @Override
    public void onUpdateCamera(AMapNaviCameraInfo[] cameraInfos) {
        if (naviView != null) {
            naviView.updateSpeedCamera(cameraInfos);
        }
    }

    @Override
    public void onUpdateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {
        if (naviView != null) {
            naviView.updateIntervalCameraInfo(aMapNaviCameraInfo, aMapNaviCameraInfo1, i);
        }
    }

    /**
     * After the parent updates the lock status, re-runs the 3D show-mode cycle, which does nothing
     * unless 3D head-up is set.
     */
    @Override
    public void onUpdateLockStatus() {
        super.onUpdateLockStatus();
        onLifeCycle(true);
    }

    /**
     * Applies the whole setting to the map view: navi mode from head-up, zoom and tilt from 3D,
     * traffic from the traffic flag, then logo placement. Nothing happens before initMap has found
     * the map.
     */
    @Override
    public void onUpdateNaviSetting(NavigationSetting setting) {
        boolean is3DModel = setting.isHeadUp_3d();
        if (vNaviMap != null) {
            AMap aMap = vNaviMap.getMap();
            // Head-up maps to navi mode 0 and north-up to 1; getTopFollowState reads mode 0 back
            // as head-up.
            int naviPattern = !setting.isHeadUp() ? 1 : 0;
            ((AMapNaviView) vNaviMap).setNaviMode(naviPattern);
            boolean isNaviTrafficOpen = setting.isNaviTrafficOpen();
            AMapNaviViewOptions options = ((AMapNaviView) vNaviMap).getViewOptions();
            // 2D keeps auto zoom with tilt 35. 3D turns auto zoom off and fixes tilt 60 at zoom
            // 18.
            if(!is3DModel) {
                options.setAutoChangeZoom(true);
                options.setTilt(35);
            }else {
                options.setAutoChangeZoom(false);
                options.setTilt(60);
                options.setZoom(18);
            }
            // Traffic is changed only when the setting differs from the map's current state, so
            // repeating a setting doesn't reapply it.
            if (isNaviTrafficOpen != aMap.isTrafficEnabled()) {
                options.setTrafficLine(isNaviTrafficOpen);
                aMap.setTrafficEnabled(isNaviTrafficOpen);
            }
            ((AMapNaviView) vNaviMap).setViewOptions(options);
            // Same logo placement as updateLogoMargin, skipped while the root view is detached.
            if(mRoot.isAttachedToWindow()){
                boolean isSafeAreaPort =  OrientationManager.get().isSafeAreaPort(mContext);
                if (vNaviMap != null) {
                    vNaviMap.getAMap().getUiSettings().setLogoPosition(2);
                }
                if (isSafeAreaPort && vNaviMap != null) {
                    vNaviMap.getAMap().getUiSettings().setLogoBottomMargin(DimenUtil.getDimensionPixelSize(mContext, R.dimen.mirror_logo_port_content_height));
                }
            }

        }
    }

    @Override
    public void onUpdateSatellites(int i) {
        if (naviView != null) {
            naviView.onUpdateSatellites(i);
        }
    }

    @Override
    public void onUpdateSpeed(float v) {
        if (naviView != null) {
            naviView.onUpdateSpeed(v);
        }
    }

    /**
     * Only stores the value in the inherited field; the other shown use is the log line in
     * onMapLoaded.
     */
    @Override
    public void setLogoMargin(int logoLeftMargin) {
        this.logoLeftMargin = logoLeftMargin;
    }


    /**
     * Values are fractions of the view, such as (0.5, 0.7). A zero on either axis leaves the
     * current center point as it is, so 0 can't be used to pin the car to an edge.
     */
    protected void setMapCenterPoint(double x, double y) {
        if (x == 0.0d || y == 0.0d) {
            return;
        }
        if (vNaviMap != null) {
            AMapNaviViewOptions viewOptions = vNaviMap.getViewOptions();
            viewOptions.setPointToCenter(x, y);
            ((AMapNaviView) vNaviMap).setViewOptions(viewOptions);
        }
    }

    /**
     * Adds 5 dp to the start, top and end margins before handing them to the overlay; at density
     * 2, a start margin of 20 px becomes 30 px. Width, height, crossEnlarge and extra pass through
     * unchanged.
     */
    @Override
    public void setNaviViewParams(int width, int height, int hudStartMargin, int hudTopMargin, int navEndMargin, int crossEnlarge, int extra) {
        L.d(TAG, String.format("setNaviViewParams: width =%s  height=%s  hudStartMargin =%s  hudTopMargin =%s  endMargin =%s crossEnlarge =%s", width, height, hudStartMargin, hudTopMargin, navEndMargin, crossEnlarge));
        if (naviView == null) {
            L.e(TAG, "setNaviViewParams: vNaviView is null");
            return;
        }
        hudStartMargin += DimenUtil.dp2PixelSize(mContext, 5);
        hudTopMargin += DimenUtil.dp2PixelSize(mContext, 5);
        navEndMargin += DimenUtil.dp2PixelSize(mContext, 5);
        naviView.setHudParams(width, height, hudStartMargin, hudTopMargin, navEndMargin, crossEnlarge, extra);
    }

    /**
     * Switches the overlay to its layout without HUD parameters; it only logs if onCreate hasn't
     * found the view yet.
     */
    @Override
    public void setNoParams() {
        if (naviView == null) {
            L.e(TAG, "setNoParams: vNaviView is null");
            return;
        }
        naviView.setNoneHudParams();
    }

    /**
     * The shadow view is read without a null check, so every layout from createRootView must
     * contain v_map_shadow. Everything after it depends on the navi_map view being present.
     */
    private void initMap(Bundle savedInstanceState){
        mapShadowView = findViewById(R.id.v_map_shadow);
        mapShadowView.setBackgroundColor(AMapReflectUtil.getMapShadowColor());
        vNaviMap = (MirrorNaviMap) findViewById(R.id.navi_map);
        if (vNaviMap != null) {
            // One-shot listener: it hides the shadow on the first map action and then unregisters
            // itself.
            vNaviMap.setActionListener(()->{
                mapShadowView.setVisibility(View.GONE);
                vNaviMap.setActionListener(null);
            });
            // View options are initialised before create, so the map is created with them in
            // place.
            vNaviMap.initViewOptions();
            vNaviMap.create(savedInstanceState);
            AMap aMap = ((AMapNaviView) vNaviMap).getMap();
            // 设置refresh-rate为15
            aMap.setRenderFps(15);
            ((AMapNaviView) vNaviMap).setOnMapLoadedListener(() -> {
                L.d(TAG, "on map load");
                // The loaded work runs first, so the center point and route rect are set before
                // refreshNavigationData pushes the current navigation data.
                onMapLoaded();
                NaviDataManager.get().refreshNavigationData();
            });
            // Created only when the map view exists; onShowModelCross returns early when this is
            // still null.
            mModelCrossOverLay = new NaviModelCrossOverLay(((AMapNaviView) vNaviMap).getContext(),aMap);
        }
    }

    @Override
    public String getStatFriendlyName() {
        return "纯地图导航";
    }
}
