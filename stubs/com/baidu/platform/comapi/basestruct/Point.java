// Stand-in for the Baidu map SDK (not served): a projected (Web Mercator, metres) map point.
package com.baidu.platform.comapi.basestruct;

public class Point {
    public double x;
    public double y;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Point(" + x + ", " + y + ")";
    }
}
