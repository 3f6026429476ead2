package net.sytaren.baidumap.inter;

/**
 * 地图放大缩小时，回调监听
 */
public interface OnMapZoomCallBack {

    /**
     * @param zoomLevel zoomLevel
     * @param maxZoom   maxZoom
     * @param minZoom   minZoom
     */
    void callBackZoomLevel(float zoomLevel, float maxZoom,float minZoom);
}
