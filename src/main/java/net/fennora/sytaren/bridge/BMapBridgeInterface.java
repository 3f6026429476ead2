/*
 * Declares the four map-view commands routed through the bridge.
 */
package net.fennora.sytaren.bridge;

public interface BMapBridgeInterface {

    void hideBaiduMapView();

    void showBaiduMapContainer();

    void showBaiduMapView();

    void showGoneBaiduMapView();

}
