/*
 * Callback with no arguments for a home-page click on a title.
 */
package net.fennora.sytaren.common.base.mirror;

public interface OnTitleHomePageClickListener {
    void onHomePageClick();
}
