/*
 * Guide panel callbacks that set a screen target and map bounds.
 */
package net.sytaren.baidumap.inter;

public interface OnGuidePanelUpdateListener {

    void setTargetScreen(long leftTopX, long leftTopY);

    void onSetMapBounds(int left, int top, int right, int bottom, int leftTopX, int leftTopY);

}
