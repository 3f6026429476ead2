/*
 * Only onWebPageChange has an empty default body; onScaleChange passes the old and new scale and
 * whether further zoom is possible.
 */
package net.fennora.sytaren.inter;

/**
 * 浏览器网页图层的生命周期与操作：浏览卡片点击、图层销毁/关闭、缩放变化、网页切换
 */
public interface OnWebViewLifeCycleListener {
    void onCardClick();

    void onLifeCycleDestroy();

    void onFinishLayer();

    void onScaleChange(float oldScale, float newScale, boolean canZoomIn, boolean canZoomOut);

    default void onWebPageChange() {
    }
}
