// Stand-in for the Baidu navigation SDK (not served): the turn guidance ahead.
package com.baidu.navisdk.adapter.struct;

import android.graphics.Bitmap;

public class BNaviInfo {
    public Bitmap turnIcon;
    private String roadName;
    private int distance;
    private String turnIconName;

    public String getRoadName() {
        return roadName;
    }

    public int getDistance() {
        return distance;
    }

    public String getTurnIconName() {
        return turnIconName;
    }
}
