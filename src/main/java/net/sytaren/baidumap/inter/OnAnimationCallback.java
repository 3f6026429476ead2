/*
 * Called when an animation finishes, with an int type code.
 */
package net.sytaren.baidumap.inter;

public interface OnAnimationCallback {
    void onAnimationEnd(int type);
}
