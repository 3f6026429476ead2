package net.fennora.sytaren.amap3d.database.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The local trips of the current owner and their summed distance in metres.
 */
public class FootMarkResult {
    private int distance;
    /**
     * Starts empty, so a result with no trips can be iterated at once; the setter may still
     * replace it with null.
     */
    private List<FootMarkModel> nativeData = new ArrayList<>();

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public List<FootMarkModel> getNativeData() {
        return nativeData;
    }

    public void setNativeData(List<FootMarkModel> nativeData) {
        this.nativeData = nativeData;
    }
}
