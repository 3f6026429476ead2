/*
 * Slides a view between two translation offsets, interpolating linearly on the progress that Anim
 * supplies.
 */
package net.fennora.sytaren.common.base.mirror.anim;

import android.view.View;

/**
 * Moves the view from (fromX, fromY) to (toX, toY), in pixels relative to its layout position.
 */
public class TranslateAnim extends Anim {
    private final float fromX;
    private final float toX;
    private final float fromY;
    private final float toY;

    public TranslateAnim(float fromX, float toX, float fromY, float toY) {
        this(fromX, toX, fromY, toY, DEFAULT_DURATION);
    }

    public TranslateAnim(float fromX, float toX, float fromY, float toY, long duration) {
        super(duration);
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
    }

    @Override
    protected void apply(View view, float progress) {
        // Example: fromX 0 and toX 100 at progress 0.75 give translationX 75; an offset of 0
        // leaves the view at its layout position.
        view.setTranslationX(fromX + (toX - fromX) * progress);
        view.setTranslationY(fromY + (toY - fromY) * progress);
    }
}
