/*
 * Single callback fired when the route preference changes.
 */
package net.sytaren.baidumap.inter;

public interface RoutePreferenceChangeListener {

    void onRoutePreferenceChange();
}
