// Stand-in for the Baidu navigation SDK (not served): the highway exit ahead.
package com.baidu.navisdk.adapter.struct;

public class BNHighwayInfo {
    public String exitName;
    public int exitDistance;
}
