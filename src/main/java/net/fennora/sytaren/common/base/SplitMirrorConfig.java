/*
 * An immutable value built with its Builder. The builder starts with an empty Rect for both
 * orientations and a new DisplayMetrics, so a config built without setters has non-null parts.
 * build() copies the builder's references, so later setter calls on the same builder do not change
 * configs already built. The config and the caller share the Rect and metrics objects, though, so
 * changing those objects shows through the getters.
 */
package net.fennora.sytaren.common.base;

import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Size of the split mirror: its rect in portrait and in landscape and the split display metrics.
 */
public class SplitMirrorConfig {
    private final Rect portraitRect;
    private final Rect landscapeRect;
    private final DisplayMetrics splitDisplayMetrics;

    private SplitMirrorConfig(Builder builder) {
        this.portraitRect = builder.portraitRect;
        this.landscapeRect = builder.landscapeRect;
        this.splitDisplayMetrics = builder.splitDisplayMetrics;
    }

    public Rect getPortraitRect() {
        return portraitRect;
    }

    public Rect getLandscapeRect() {
        return landscapeRect;
    }

    public DisplayMetrics getSplitDisplayMetrics() {
        return splitDisplayMetrics;
    }

    @Override
    public String toString() {
        return "SplitMirrorConfig{portrait=" + portraitRect + ", landscape=" + landscapeRect
                + ", metrics=" + splitDisplayMetrics + "}";
    }

    public static class Builder {
        /**
         * These defaults are kept when the matching setter is never called; passing null to a
         * setter stores null.
         */
        private Rect portraitRect = new Rect();
        private Rect landscapeRect = new Rect();
        private DisplayMetrics splitDisplayMetrics = new DisplayMetrics();

        public Builder setPortraitRect(Rect rect) {
            this.portraitRect = rect;
            return this;
        }

        public Builder setLandscapeRect(Rect rect) {
            this.landscapeRect = rect;
            return this;
        }

        public Builder setSplitDisplayMetrics(DisplayMetrics metrics) {
            this.splitDisplayMetrics = metrics;
            return this;
        }

        public SplitMirrorConfig build() {
            return new SplitMirrorConfig(this);
        }
    }
}
