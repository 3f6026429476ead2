package net.fennora.sytaren.view;

import androidx.annotation.NonNull;

/**
 * An area given by its top-left corner and size, e.g. the part of a page where horizontal drags
 * belong to a list and must not turn the page.
 */
public class Rectangle {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rectangle() {
    }

    public Rectangle(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a double so an odd size keeps its half: x=0, width=5 gives 2.5.
     */
    public double getCenterX() {
        return x + width / 2.0;
    }

    public double getCenterY() {
        return y + height / 2.0;
    }

    /**
     * A zero or negative width or height counts as empty, and an empty rectangle contains no
     * point.
     */
    public boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    public boolean contains(int px, int py) {
        // The right and bottom edges are exclusive: Rectangle(0,0,10,10) contains (9,9) but not
        // (10,0).
        return !isEmpty() && px >= x && py >= y && px < x + width && py < y + height;
    }

    @NonNull
    @Override
    public String toString() {
        return "Rectangle[x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
    }
}
