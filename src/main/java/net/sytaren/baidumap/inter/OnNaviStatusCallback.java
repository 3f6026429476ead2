/*
 * Navigation event callbacks, each a no-op by default, so implementers override only what they
 * need.
 */
package net.sytaren.baidumap.inter;

public interface OnNaviStatusCallback {

    default void onNaviStart() {
    }

    default void onNaviExit() {
    }

    default void onExitRoutePlan() {
    }

    default void onRefuseProtocol() {
    }

    default void onHomeClick() {
    }
}
