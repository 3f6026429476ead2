/*
 * Holds one route's totals, strategy, traffic-light count, road-condition bitmap and the names of
 * the roads it passes, for display. The distance and time setters also fill the matching formatted
 * strings through MapUtil. Those strings stay null until the setters that take a Context have run.
 */
package net.fennora.sytaren.navi.driver.bean;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.navi.utils.MapUtil;

public class SingleRouteData {
    private int allDistance;
    private int allTime;

    private String formatDistance;
    private String formatTime;

    private int trafficLightSize;
    private int stragety;
    private List<String> wayRoad;

    private Bitmap roadStatus;

    public SingleRouteData() {
    }

    /**
     * Sets only the raw distance. formatDistance stays null because no Context is available here
     * to format it.
     */
    public SingleRouteData(int allDistance) {
        this.allDistance = allDistance;
    }

    public int getAllDistance() {
        return allDistance;
    }

    public int getAllTime() {
        return allTime;
    }

    public String getFormatDistance() {
        return formatDistance;
    }

    public String getFormatTime() {
        return formatTime;
    }

    /**
     * Joins wayRoad with '-' by appending a dash after every name and then cutting the last
     * character: [A, B] gives "A-B-" and then "A-B", and an empty list gives "". setWayRoad must
     * have been called first, since the list is iterated directly.
     */
    public String getFormatWayRoad() {
        String wayRoadStr = "";
        Iterator<String> iterator = wayRoad.iterator();
        while (iterator.hasNext()) {
            wayRoadStr = wayRoadStr + iterator.next() + "-";
        }
        if (wayRoadStr.length() > 1) {
            wayRoadStr = wayRoadStr.substring(0, wayRoadStr.length() - 1);
        }
        return wayRoadStr;
    }

    public Bitmap getRoadStatus() {
        return roadStatus;
    }

    public int getStragety() {
        return stragety;
    }

    public int getTrafficLightSize() {
        return trafficLightSize;
    }

    public void setAllDistance(Context context, int allDistance) {
        this.allDistance = allDistance;
        formatDistance = MapUtil.getFormatDistance(context, allDistance);
    }

    public void setAllTime(Context context, int allTime) {
        this.allTime = allTime;
        formatTime = MapUtil.getFormatUseTime(context, allTime);
    }

    public void setRoadStatus(Bitmap roadStatus) {
        this.roadStatus = roadStatus;
    }

    public void setStragety(int stragety) {
        this.stragety = stragety;
    }

    public void setTrafficLightSize(int trafficLightSize) {
        this.trafficLightSize = trafficLightSize;
    }

    public void setWayRoad(List<String> wayRoad) {
        this.wayRoad = wayRoad;
    }
}
