/*
 * Callback with no arguments for a forward click on a title.
 */
package net.fennora.sytaren.common.base.mirror;

public interface OnTitleForwardClickListener {
    void onForwardClick();
}
