/*
 * Callback with no arguments for a resolution click on a title.
 */
package net.fennora.sytaren.common.base.mirror;

public interface OnTitleResolutionClickListener {
    void onResolutionClick();
}
