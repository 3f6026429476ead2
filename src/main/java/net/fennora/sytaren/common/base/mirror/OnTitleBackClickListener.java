/*
 * Callback with no arguments for a back click on a title.
 */
package net.fennora.sytaren.common.base.mirror;

public interface OnTitleBackClickListener {
    void onBackClick();
}
