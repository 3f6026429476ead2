package net.fennora.sytaren.navi.inter;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AMapTrafficStatus;

import java.util.List;

import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.theme.Theme;

/**
 * The guidance panel of the car's navigation screen (NaviContent passes the engine's guidance on
 * to it). Landscape and portrait, car and motorbike screens implement it.
 */
public interface IVirtualNaviView {

    /**
     * The screen area the junction image takes.
     */
    Rect getCrossArea();

    double getHudWidth();

    double getViewWidth();

    /** Height of the enlarged junction image below the turn card. */
    int getNextCrossIconEnLargeHeight();

    /** Height of the turn card. */
    int getRlHeight();

    void onDestroy();

    void onGpsClose();

    /**
     * Hides the junction image shown by onShowCross.
     */
    void onHideCross();

    void onHideLaneInfo();

    /**
     * Hides the junction model shown by onShowModelCross.
     */
    void onHideModelCross();

    void onServiceAreaUpdate(AMapServiceAreaInfo[] infos);

    void onShowCross(Bitmap bitmap);

    void onShowLaneInfo(AMapLaneInfo laneInfo);

    void onShowModelCross();

    void onThemeChanged(Theme theme);

    void onUpdateNaviInfo(NavigationInfo info);

    void onUpdateSatellites(int count);

    void onUpdateSpeed(float speed);

    /**
     * allDistance is the whole route and retainDistance what is left of it; the statuses give the
     * traffic along it.
     */
    void onUpdateTraffic(int allDistance, int retainDistance, List<AMapTrafficStatus> trafficStatuses);

    /** The car's HUD area the panel must keep free; screens without a HUD ignore it. */
    default void setHudParams(int hudWidth, int hudHeight, int startMargin, int topMargin,
                              int endMargin, int enlargeCrossHeight, int serverAreaHeight) {
    }

    /**
     * Clears the HUD area, for screens or cars without a HUD, so the panel may use the whole
     * width.
     */
    void setNoneHudParams();

    /**
     * The interval camera pair and the distance the screen shows for it.
     */
    void updateIntervalCameraInfo(AMapNaviCameraInfo cameraInfo, AMapNaviCameraInfo nextCameraInfo, int distance);

    void updateSpeedCamera(AMapNaviCameraInfo[] cameraInfos);
}
