/*
 * Receives a single flag: whether the status bar is displayed.
 */
package net.fennora.sytaren.common.base.mirror;

public interface StatusBarDisplayCallback {
    void onStatusBarDisplay(boolean display);
}
