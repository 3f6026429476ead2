/*
 * Notified with the new default orientation value for local apps.
 */
package net.fennora.sytaren.thirdapp.inter;

public interface OnLocalAppDefaultOrientationChangeListener {
    void onOrientationChange(int orientation);
}
