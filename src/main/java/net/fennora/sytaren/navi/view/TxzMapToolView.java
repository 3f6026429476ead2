package net.fennora.sytaren.navi.view;

import android.app.Activity;

import java.util.List;

import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorNaviSettingLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.manager.MapEventManager;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.speech.CMDNAVI;
import net.fennora.sytaren.navi.speech.NaviRouteSelectItem;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.navi.speech.helper.MapHelper;
import net.fennora.sytaren.utils.L;

/**
 * What the TXZ voice assistant's map tool (TxzMapTools) does on the car's map: asks which map
 * screen is on top and runs its map commands (zoom, traffic, car mode, route preferences, exit,
 * start, choose a route ...) through MapEventManager and the route screen.
 */
public class TxzMapToolView {
    private static final String TAG = "TxzMapToolView";
    /** A route preference said by voice replaces the preferences (not added to them). */
    public static final int FROM_ONLY_STRATEGY = 1;

    private static MirrorRouteDriver topRouteDriver() {
        Layer top = LayerManager.get().getTopExcludeSpeech();
        if (top instanceof AMapLayer) {
            MirrorBaseDriver driver = ((AMapLayer) top).getTopDriver();
            if (driver instanceof MirrorRouteDriver) {
                return (MirrorRouteDriver) driver;
            }
        }
        return null;
    }

    public boolean isInRoutePlaning() {
        return topRouteDriver() != null;
    }

    public boolean isInSetting() {
        return LayerManager.get().getTopExcludeSpeech() instanceof MirrorNaviSettingLayer;
    }

    /** A map (or the guidance) is on top. */
    public boolean isContainAmap() {
        return MapHelper.isContainMap(false);
    }

    /** Like isContainAmap; containSetting also counts the navigation settings page. */
    public boolean isContainAmap(boolean containSetting) {
        return MapHelper.isContainMap(containSetting);
    }

    /** "换一条": the route after the chosen one on the route screen. */
    public void switchRoute() {
        MirrorRouteDriver driver = topRouteDriver();
        if (driver == null) return;
        List<RouteData> routes = driver.getmRouteDatas();
        if (routes == null || routes.isEmpty()) return;
        int current = 0;
        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).isRecommend()) {
                current = i;
                break;
            }
        }
        NaviRouteSelectItem item = new NaviRouteSelectItem();
        item.setIndex((current + 1) % routes.size() + 1);
        driver.speechStartClick(item, false);
    }

    /** "第N条" on the route screen. */
    public void executeItemSelect(NaviRouteSelectItem item) {
        MirrorRouteDriver driver = topRouteDriver();
        if (driver != null && item != null) {
            driver.speechStartClick(item, false);
        }
    }

    /** "开始导航" with the chosen route. */
    public void startNav(Activity activity) {
        MapEventManager.get().onStartNav();
    }

    /** "开始导航" for a given route: chosen on the route screen, else planned to the place. */
    public void startNav(RouteData routeData, NaviSpeechItem item) {
        MirrorRouteDriver driver = topRouteDriver();
        if (driver != null && routeData != null && driver.getmRouteDatas() != null) {
            int index = driver.getmRouteDatas().indexOf(routeData);
            if (index >= 0) {
                NaviRouteSelectItem select = new NaviRouteSelectItem();
                select.setIndex(index + 1);
                driver.speechStartClick(select, true);
                return;
            }
        }
        if (item != null) {
            toRoutePlan(null, item);
        }
    }

    /** Plans routes from here to the place the voice search found. */
    public void toRoutePlan(Activity activity, NaviSpeechItem item) {
        if (item == null) return;
        MapEventManager.get().onSpeechFinishRoutePlan(-1, item.getLat(), item.getLng(), item.getTitle(), TAG);
    }

    /**
     * A TXZ map command: 5 exit, 6 start, 21/22 zoom in/out, 24 read the guidance, 31/32 traffic
     * on/off, 33 preview, 34 back from the preview, 41 head-up, 42/43 north-up (2D), 44 3D,
     * 48/49 broadcast off/on, 61/69 avoid jams, 62 avoid highways, 63 highways first, 64 avoid
     * tolls, 68 save the destination.
     */
    public void executeCMDNavi(Activity activity, int cmdId, int from) {
        MapEventManager manager = MapEventManager.get();
        switch (cmdId) {
            case 5:
                manager.onSpeechStopNavigation();
                break;
            case 6:
                manager.onStartNav();
                break;
            case 21:
                manager.onSpeechZoomIn();
                break;
            case 22:
                manager.onSpeechZoomOut();
                break;
            case 24:
                NaviDataManager.get().readNaviInfo();
                break;
            case 31:
                manager.onSpeechMapTraffic(true);
                break;
            case 32:
                manager.onSpeechMapTraffic(false);
                break;
            case 33:
                manager.onPreviewRoute();
                break;
            case 34:
                manager.onPreviewSwitch();
                break;
            case 41:
                manager.onSpeechHeadUp();
                break;
            case 42:
            case 43:
                manager.onSpeechNorthUp();
                break;
            case 44:
                manager.onSpeech3DModel();
                break;
            case 48:
                manager.onSpeechNavigationBroadcast(false);
                break;
            case 49:
                manager.onSpeechNavigationBroadcast(true);
                break;
            case 61:
            case 69:
                strategy(CMDNAVI.AGAIN_PLAN_AVOID_JAM, from);
                break;
            case 62:
                strategy(CMDNAVI.AGAIN_PLAN_AVOID_HIGH_SPEED, from);
                break;
            case 63:
                strategy(CMDNAVI.AGAIN_PLAN_HIGH_SPEED, from);
                break;
            case 64:
                strategy(CMDNAVI.AGAIN_PLAN_AVOID_COST, from);
                break;
            case 68:
                manager.favorAddress(NaviDataManager.get().getEndAddress(), null);
                break;
            default:
                L.d(TAG, "executeCMDNavi: no map action for " + cmdId);
                break;
        }
    }

    private static void strategy(CMDNAVI cmd, int from) {
        if (from == FROM_ONLY_STRATEGY) {
            MapEventManager.get().setSinglePathStagy(cmd);
        } else {
            net.fennora.sytaren.common.entity.PathStrategy strategy = new net.fennora.sytaren.common.entity.PathStrategy();
            strategy.set(NaviDataManager.get().getNavigationSetting().pathStrategy());
            MapHelper.impPathByStrategy(strategy, cmd);
            MapEventManager.get().onSpeechChangeRoute(strategy);
        }
    }
}
