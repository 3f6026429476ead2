/*
 * Holds the values a renderer needs for one car screen as plain mutable state: virtual display
 * size, dpi, picture width and height, and the output surface, all zero or null until set. Nothing
 * links the fields, so callers must set each one themselves.
 */
package net.fennora.sytaren.sdk;

import android.graphics.Point;
import android.view.Surface;

/**
 * The car screen a third-party app draws for: the virtual display's size and density, the real
 * picture size and the surface it renders into.
 */
public class CarInfo {
    private final Point virtualDisplaySize = new Point();
    private int dpi;
    private int width;
    private int height;
    private Surface surface;

    public void setVirtualDisplaySize(Point size) {
        // Copies x and y into the class's own Point, so later changes to the caller's Point do not
        // leak in; a null size throws.
        virtualDisplaySize.set(size.x, size.y);
    }

    public int getVirtualDisplayWidth() {
        return virtualDisplaySize.x;
    }

    public int getVirtualDisplayHeight() {
        return virtualDisplaySize.y;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Surface getSurface() {
        return surface;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public String toString() {
        return "CarInfo{virtual " + virtualDisplaySize.x + "x" + virtualDisplaySize.y + ", dpi " + dpi + ", " + width + "x" + height + "}";
    }
}
