/*
 * Holds one planned route for the route choice list, filled in through setters. The time and
 * distance setters take a Context because they build the display text at the same moment through
 * MapUtil. getFormatTime and getFormatDistance therefore read null until those setters have run.
 * setPoints converts navigation coordinates into map LatLng points. The remaining fields are
 * stored as given, including the overlay that draws this route.
 */
package net.fennora.sytaren.navi.driver.bean;

import java.util.ArrayList;
import com.amap.api.maps.model.LatLng;
import android.content.Context;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;

import net.fennora.sytaren.navi.presenter.overlay.AMapRouteOverLay;
import net.fennora.sytaren.navi.utils.MapUtil;

/**
 * One planned route as the route choice shows it. Time is in seconds and distance in metres; the
 * formatted texts are made when they are set.
 */
public class RouteData {
    private int routeId;
    private AMapNaviPath aMapNaviPath;
    private int allTime;
    private String formatTime;
    private int allDistance;
    private String formatDistance;
    private List<AMapTrafficStatus> trafficStatuses;
    private List<LatLng> points;
    private int trafficLightCount;
    private int tollCost;
    private int engineType;
    private String strategyText;
    private boolean recommend;
    private boolean showTollCost;
    private boolean showTrafficLightCount;
    private AMapRouteOverLay routeOverLay;

    public int getRouteId() {
        return routeId;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public AMapNaviPath getAMapNaviPath() {
        return aMapNaviPath;
    }

    public void setAMapNaviPath(AMapNaviPath aMapNaviPath) {
        this.aMapNaviPath = aMapNaviPath;
    }

    public int getAllTime() {
        return allTime;
    }

    /**
     * The raw seconds and their text are always written together. Calling this again recomputes
     * the text, and changing the format belongs in MapUtil.
     */
    public void setAllTime(Context context, int allTime) {
        this.allTime = allTime;
        this.formatTime = MapUtil.getPhoneNaviFormatTime(context, allTime);
    }

    public String getFormatTime() {
        return formatTime;
    }

    public int getAllDistance() {
        return allDistance;
    }

    /**
     * Like the time setter, this keeps the metres and their text in step on every call.
     */
    public void setAllDistance(Context context, int allDistance) {
        this.allDistance = allDistance;
        this.formatDistance = MapUtil.getNaviFormatDistance(context, allDistance);
    }

    public String getFormatDistance() {
        return formatDistance;
    }

    public List<AMapTrafficStatus> getTrafficStatuses() {
        return trafficStatuses;
    }

    public void setTrafficStatuses(List<AMapTrafficStatus> trafficStatuses) {
        this.trafficStatuses = trafficStatuses;
    }

    /** The route's shape as map points. */
    public List<LatLng> getPoints() {
        // Null until setPoints has been called. After that it is never null.
        return points;
    }

    /**
     * Builds a new list on each call, so later changes to coords do not reach the stored points.
     * Null input gives an empty list and null entries are skipped. For example, three coordinates
     * with one null give two points.
     */
    public void setPoints(List<NaviLatLng> coords) {
        List<LatLng> list = new ArrayList<>();
        if (coords != null) {
            for (NaviLatLng coord : coords) {
                if (coord != null) list.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
            }
        }
        this.points = list;
    }

    public int getTrafficLightCount() {
        return trafficLightCount;
    }

    public void setTrafficLightCount(int trafficLightCount) {
        this.trafficLightCount = trafficLightCount;
    }

    public int getTollCost() {
        return tollCost;
    }

    public void setTollCost(int tollCost) {
        this.tollCost = tollCost;
    }

    public int getEngineType() {
        return engineType;
    }

    public void setEngineType(int engineType) {
        this.engineType = engineType;
    }

    public String getStrategyText() {
        return strategyText;
    }

    public void setStrategyText(String strategyText) {
        this.strategyText = strategyText;
    }

    public boolean isRecommend() {
        return recommend;
    }

    /**
     * The recommended flag is stored as given and is not derived from time or distance here.
     */
    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public boolean isShowTollCost() {
        return showTollCost;
    }

    /**
     * The show flags are separate from the values, so a zero toll or light count can still be
     * shown or hidden as the caller chooses.
     */
    public void setShowTollCost(boolean showTollCost) {
        this.showTollCost = showTollCost;
    }

    public boolean isShowTrafficLightCount() {
        return showTrafficLightCount;
    }

    public void setShowTrafficLightCount(boolean showTrafficLightCount) {
        this.showTrafficLightCount = showTrafficLightCount;
    }

    public AMapRouteOverLay getRouteOverLay() {
        return routeOverLay;
    }

    /**
     * The overlay is only kept here, and drawing or removing it happens elsewhere.
     */
    public void setRouteOverLay(AMapRouteOverLay routeOverLay) {
        this.routeOverLay = routeOverLay;
    }
}
