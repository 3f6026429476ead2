/*
 * Receives map location data together with a boolean follow flag.
 */
package net.sytaren.baidumap.inter;

import com.baidu.mapapi.map.MyLocationData;

public interface ApiLocationCallBack {
    void onReceiveLocation(MyLocationData data, boolean follow);
}
