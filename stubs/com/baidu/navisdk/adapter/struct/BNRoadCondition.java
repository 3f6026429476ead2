// Stand-in for the Baidu navigation SDK (not served): the traffic of one stretch of the route.
package com.baidu.navisdk.adapter.struct;

public class BNRoadCondition {
    public int roadConditionType;
    public double endPercent;
}
