/*
 * Reports the holder's page count and current page when its layout changes.
 */
package net.fennora.custom.home.palace_grid;

public interface OnLayoutChangedListener {
    void onLayoutChanged(int pageCount, int currentItem);
}
