package net.fennora.sytaren.view.home2;

/**
 * Background above the phone list home, fading out (alpha 1 to 0) as the list scrolls up.
 */
public interface ITopBackground {
    float getViewHeight();

    /**
     * Runs from 1 to 0 as the list scrolls up.
     */
    void onAlphaChange(float alpha);
}
