/*
 * Plain holder for the next guidance step: road name, distance, turn icon as a Drawable or a
 * Bitmap, and the icon's name. Every field starts as null or 0 until a setter runs.
 */
package net.sytaren.baidumap.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class  BNaviGuideInfo {
    private String roadName = null;

    private int distance = 0;

    private Drawable turnIcon = null;

    private Bitmap turnIconMu = null;

    private String turnIconName = null;

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public Drawable getTurnIcon() {
        return turnIcon;
    }

    public void setTurnIcon(Drawable turnIcon) {
        this.turnIcon = turnIcon;
    }

    public String getTurnIconName() {
        return turnIconName;
    }

    public void setTurnIconName(String turnIconName) {
        this.turnIconName = turnIconName;
    }

    public Bitmap getTurnIconMu() {
        return turnIconMu;
    }

    public void setTurnIconMu(Bitmap turnIconMu) {
        this.turnIconMu = turnIconMu;
    }


    /**
     * Builds a log line from road name, distance with an m suffix and icon name; neither icon
     * object is included, and unset fields print as null or 0.
     */
    @Override
    public String toString() {
        return "到下个路口进入——" + roadName + " 还有 " + distance + "m" + "  iconName " + turnIconName;
    }
}
