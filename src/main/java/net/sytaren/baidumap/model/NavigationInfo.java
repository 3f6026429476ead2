/*
 * Process-wide store of live navigation state: next turn icon and road, distance, current road,
 * remaining distance and time, lane items, an enlarged map view and the latest guide info.
 * getNaviGationInfo lazily creates the one shared instance; navigation callbacks write through the
 * onXxxUpdate methods and the setters, and readers use the getters. clear resets every field and
 * drops the shared instance, so the next getNaviGationInfo call returns a fresh object while
 * references taken earlier keep the cleared one.
 */
package net.sytaren.baidumap.model;

import android.graphics.Bitmap;
import android.view.View;

import java.util.Collections;
import java.util.List;

public class NavigationInfo {

    public static final String BAIDU_KEY_NAVI = "baiduMap_navi";

    /**
     * Shared instance; null before the first access and again after clear.
     */
    private  static  NavigationInfo  sInstance;
    public int distance;
    int enlargeMapUpdate_action;
    int laneInfoUpdate_action;
    private BNaviGuideInfo bNaviInfo;
    private View enlargeMap;
    public String nextRoadName;
    private String currentRoad;
    private List<BNavLineInfo> bNavLineItems;
    private int remainDistance;
    private int remainTime;
    public Bitmap turnIcon;

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public static synchronized NavigationInfo getNaviGationInfo(){
        if (sInstance==null){
            sInstance =new NavigationInfo();
        }
        return sInstance;
    }

    /**
     * The three onXxxUpdate methods lock on the instance, while the plain setters and getters do
     * not take that lock.
     */
    public synchronized void onGuideInfoUpdate(BNaviGuideInfo nearActionInfo){
        bNaviInfo =nearActionInfo;
    }


    public synchronized void onRoadNameUpdate(String roadName){
        currentRoad = roadName;
    }

    /**
     * Writes both remaining values in one locked call; remainDis goes into remainDistance.
     */
    public synchronized void onRemainInfoUpdate(int remainDis,int remainTime){
        this.remainDistance =remainDis;
        this.remainTime = remainTime;
    }

    public Bitmap getTurnIcon() {
        return turnIcon;
    }

    public String getNextRoadName() {
        return nextRoadName;
    }

    public int getDistance() {
        return distance;
    }

    public String getCurrentRoad() {
        return currentRoad;
    }


    public int getRemainDistance() {
        return remainDistance;
    }

    public int getRemainTime() {
        return remainTime;
    }

    /**
     * Strings reset to empty rather than null, numbers to 0 and objects to null; bNavLineItems
     * becomes null even though its setter never stores null. Nulling sInstance makes the next
     * getNaviGationInfo build a new object.
     */
    public void clear(){
        turnIcon = null;
        nextRoadName = "";
        distance = 0;
        bNavLineItems = null;
        currentRoad = "";
        remainDistance = 0;
        remainTime = 0;
        enlargeMapUpdate_action = 0;
        laneInfoUpdate_action = 0;
        bNaviInfo =null ;
        enlargeMap = null;
        sInstance =null;
    }

    @Override
    public String toString() {
        return "NavigationInfo{" +
                "turnIcon=" + turnIcon +
                ", nextRoadName='" + nextRoadName + '\'' +
                ", distance=" + distance +
                ", currentRoad='" + currentRoad + '\'' +
                ", bNavLineItems=" + bNavLineItems +
                ", remainDistance=" + remainDistance +
                ", remainTime=" + remainTime +
                ", enlargeMapUpdate_action=" + enlargeMapUpdate_action +
                ", laneInfoUpdate_action=" + laneInfoUpdate_action +
                ", bNaviInfo=" + bNaviInfo +
                ", enlargeMap=" + enlargeMap +
                '}';
    }

    public void setTurnIcon(Bitmap turnIcon) {
        this.turnIcon = turnIcon;
    }

    public void setNextRoadName(String nextRoadName) {
        this.nextRoadName = nextRoadName;
    }

    public void setCurrentRoad(String currentRoad) {
        this.currentRoad = currentRoad;
    }

    /**
     * Returns null before any setter call or after clear, otherwise the list last stored.
     */
    public List<BNavLineInfo> getbNavLineItems() {
        return bNavLineItems;
    }

    /**
     * Stores the caller's list itself, not a copy; null becomes an immutable empty list, so adding
     * to the returned list then throws.
     */
    public void setbNavLineItems(List<BNavLineInfo> bNavLineItems) {
        if (bNavLineItems == null) {
            this.bNavLineItems = Collections.emptyList();
        } else {
            this.bNavLineItems = bNavLineItems;
        }
    }

    public void setRemainDistance(int remainDistance) {
        this.remainDistance = remainDistance;
    }

    public void setRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }

    public int getEnlargeMapUpdate_action() {
        return enlargeMapUpdate_action;
    }

    public void setEnlargeMapUpdate_action(int enlargeMapUpdate_action) {
        this.enlargeMapUpdate_action = enlargeMapUpdate_action;
    }

    public int getLaneInfoUpdate_action() {
        return laneInfoUpdate_action;
    }

    public void setLaneInfoUpdate_action(int laneInfoUpdate_action) {
        this.laneInfoUpdate_action = laneInfoUpdate_action;
    }

    public View getEnlargeMap() {
        return enlargeMap;
    }

    public void setEnlargeMap(View enlargeMap) {
        this.enlargeMap = enlargeMap;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public BNaviGuideInfo getBNaviInfo() {
        return bNaviInfo;
    }

    public void setBNaviInfo(BNaviGuideInfo naviGuideInfo) {
        bNaviInfo = naviGuideInfo;
    }
}
