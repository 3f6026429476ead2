// Stand-in for the Baidu navigation SDK (not served): the car position during guidance.
package com.baidu.navisdk.adapter.struct;

public class BNaviLocation {
    public double latitude;
    public double longitude;
    public float speed;
    public float direction;
    public float accuracy;
}
