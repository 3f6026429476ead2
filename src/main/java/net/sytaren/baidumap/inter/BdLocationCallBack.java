/*
 * Location status and coordinate callbacks that do nothing by default, plus shared interval and
 * distance constants.
 */
package net.sytaren.baidumap.inter;

public interface BdLocationCallBack {
    //定位间隔为 800 ms
    int LOCATION_DELAY_TIME = 800;
    float LOCATION_DISTANCE = 5.0f;
   default void onLocationStatus(boolean restartLocation){}
   default void onLocationChange(double latitude, double longitude){}
}
