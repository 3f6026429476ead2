package net.sytaren.baidumap.inter;

/**
 * 地图放大缩小时，回调监听
 */
public interface OnMapZoomCallBack {

    /**
     * @param zoomLevel zoomLevel
     * @param radius   radius
     * @param scale   scale
     */
    void callBackZoomLevel(float zoomLevel, float radius,float scale);
}
