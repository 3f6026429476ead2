package net.fennora.sytaren.navi.state;

/**
 * NORMAL for a plan the user asked for, YAW while the engine replans after leaving the route.
 */
public enum RoutePlanType {
    NORMAL,
    YAW
}
