// Stand-in for the Baidu map SDK (not served): the screen rectangle, in pixels, that the map is drawn in.
package com.baidu.mapapi.map;

public final class WinRound {
    public int left;
    public int right;
    public int top;
    public int bottom;
}
