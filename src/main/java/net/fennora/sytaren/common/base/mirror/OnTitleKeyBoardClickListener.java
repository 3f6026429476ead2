/*
 * Callback with no arguments for a keyboard click on a title.
 */
package net.fennora.sytaren.common.base.mirror;

public interface OnTitleKeyBoardClickListener {
    void onKeyBoardClick();
}
