/*
 * Callback with no arguments for a collect click on a title.
 */
package net.fennora.sytaren.common.base.mirror;

public interface OnTitleCollectClickListener {
    void onCollectClick();
}
