/*
 * Sets up the points shop page and redraws it after a network failure.
 */
package net.fennora.sytaren.system.view.sub_inter;

/**
 * The points shop page.
 */
public interface IIntegralFragmentTopView {
    void setTopTitle();

    void showContent();

    void onClickTopLeftButton();

    void refreshViewOnBadNetWork();
}
