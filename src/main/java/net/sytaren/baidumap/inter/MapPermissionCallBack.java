/*
 * Reports the outcome of a location permission check as a boolean.
 */
package net.sytaren.baidumap.inter;

public interface MapPermissionCallBack {
    void onLocationPermission(boolean message);
}
