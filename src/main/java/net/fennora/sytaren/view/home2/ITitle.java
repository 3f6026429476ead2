package net.fennora.sytaren.view.home2;

/**
 * Title bar of the phone list home: its height and whether the list scrolled under it.
 */
public interface ITitle {
    /**
     * Float, like the heights of the cards and the top background.
     */
    float getViewHeight();

    /**
     * @param changed true once the list scrolled under the title, which then gets a background
     */
    void onChanged(boolean changed);
}
