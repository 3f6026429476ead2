// Stand-in for the Baidu location SDK (not served): the fix listener.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
