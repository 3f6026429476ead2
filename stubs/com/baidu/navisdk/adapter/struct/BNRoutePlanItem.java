// Stand-in for the Baidu navigation SDK (not served): one planned route: length (m), time, lights, toll.
package com.baidu.navisdk.adapter.struct;

public class BNRoutePlanItem {
    private double length;
    private String lengthStr;
    private String passTimeStr;
    private String pusLabelName;
    private int lights;
    private int toll;

    public double getLength() {
        return length;
    }

    public String getLengthStr() {
        return lengthStr;
    }

    public String getPassTimeStr() {
        return passTimeStr;
    }

    public String getPusLabelName() {
        return pusLabelName;
    }

    public int getLights() {
        return lights;
    }

    public int getToll() {
        return toll;
    }
}
