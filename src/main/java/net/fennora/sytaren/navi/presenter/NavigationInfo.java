/*
 * Holds one snapshot of turn-by-turn guidance that the engine's callbacks keep overwriting.
 * updateNaviInfo copies the road names, turn icon, step index and the step and route figures from
 * a NaviInfo, while the camera and service-area lists are each replaced whole by their own update
 * method. The writers and the two list getters lock the instance, and the list getters hand out
 * new lists so a caller can iterate them while the engine refills the live ones. reset puts every
 * field back to its starting value.
 */
package net.fennora.sytaren.navi.presenter;

import android.content.Context;
import android.graphics.Bitmap;

import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.NaviInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.navi.presenter.bean.ServiceAreaInfo;

/**
 * The latest guidance figures of the running navigation: road names, the turn ahead, what is
 * left of the step and of the route (metres, seconds), cameras and service areas ahead.
 */
public class NavigationInfo {
    private String currentRoadName = "";
    private String nextRoadName = "";
    private int crossIconType;
    private Bitmap crossIcon;
    private int curStepIndex;
    /**
     * -1 marks that no guidance has arrived yet, distinct from 0 metres left at the end of a step.
     */
    private int curStepRetainDistance = -1;
    private int curStepRetainTime;
    private int retainAllDistance;
    private int retainAllTime;
    private final List<AMapNaviCameraInfo> cameraInfo = new ArrayList<>();
    private final List<ServiceAreaInfo> serviceAreaInfo = new ArrayList<>();

    public synchronized void updateNaviInfo(NaviInfo naviInfo) {
        // A null update is ignored, so the previous snapshot stays readable instead of being
        // blanked.
        if (naviInfo == null) {
            return;
        }
        currentRoadName = naviInfo.getCurrentRoadName();
        nextRoadName = naviInfo.getNextRoadName();
        crossIconType = naviInfo.getIconType();
        crossIcon = naviInfo.getIconBitmap();
        curStepIndex = naviInfo.getCurStep();
        curStepRetainDistance = naviInfo.getCurStepRetainDistance();
        curStepRetainTime = naviInfo.getCurStepRetainTime();
        retainAllDistance = naviInfo.getPathRetainDistance();
        retainAllTime = naviInfo.getPathRetainTime();
    }

    public synchronized void updateCameraInfo(AMapNaviCameraInfo[] infos) {
        // Clearing first means a null or empty array leaves the list empty: "no cameras ahead"
        // replaces the old ones rather than keeping them.
        cameraInfo.clear();
        if (infos != null) {
            cameraInfo.addAll(Arrays.asList(infos));
        }
    }

    public synchronized void updateServiceAreaInfo(AMapServiceAreaInfo[] infos) {
        serviceAreaInfo.clear();
        if (infos != null) {
            for (AMapServiceAreaInfo info : infos) {
                if (info != null) {
                    // Only name, type and remaining distance are kept from each engine entry; null
                    // entries are skipped.
                    serviceAreaInfo.add(new ServiceAreaInfo(info.getName(), info.getType(), info.getRemainDist()));
                }
            }
        }
    }

    /**
     * Forgets everything when navigation ends.
     */
    public synchronized void reset() {
        currentRoadName = "";
        nextRoadName = "";
        crossIconType = 0;
        crossIcon = null;
        curStepIndex = 0;
        // Back to the not-yet-guided marker -1, not 0.
        curStepRetainDistance = -1;
        curStepRetainTime = 0;
        retainAllDistance = 0;
        retainAllTime = 0;
        cameraInfo.clear();
        serviceAreaInfo.clear();
    }

    public String getCurrentRoadName() {
        return currentRoadName;
    }

    public String getNextRoadName() {
        return nextRoadName;
    }

    public int getCrossIconType() {
        return crossIconType;
    }

    /**
     * The turn icon the engine drew for the coming turn; null before the first guidance.
     */
    public Bitmap getRoadCrossIcon(Context context) {
        return crossIcon;
    }

    public int getCurStepIndex() {
        return curStepIndex;
    }

    /**
     * -1 before the first guidance.
     */
    public int getCurStepRetainDistance() {
        return curStepRetainDistance;
    }

    public int getCurStepRetainTime() {
        return curStepRetainTime;
    }

    public int getRetainAllDistance() {
        return retainAllDistance;
    }

    public int getRetainAllTime() {
        return retainAllTime;
    }

    public synchronized List<AMapNaviCameraInfo> getCameraInfo() {
        // A new list under the lock, so iterating it cannot collide with updateCameraInfo clearing
        // and refilling the live one.
        return new ArrayList<>(cameraInfo);
    }

    public synchronized List<ServiceAreaInfo> getServiceAreaInfo() {
        return new ArrayList<>(serviceAreaInfo);
    }
}
