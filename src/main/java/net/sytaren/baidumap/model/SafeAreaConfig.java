/*
 * Layout sizes for a safe display area, set once through Builder and then read through getters.
 * Display size, width, height, margin and the four paddings are stored raw and multiplied by the
 * public Scale factor on every read, with the result truncated to int; the common* sizes are
 * returned as given. Scale is copied from ViewScaleUtils.mirrorCustomScale when the object is
 * created and can be reassigned afterwards, which changes every scaled getter at once.
 */
package net.sytaren.baidumap.model;

import net.sytaren.baidumap.utils.ViewScaleUtils;

public class SafeAreaConfig {
    /**
     * Padding values in unscaled units; their getters apply Scale.
     */
    private final int paddingLeft;
    private final int paddingTop;
    private final int paddingRight;
    private final int paddingBottom;
    /**
     * Returned exactly as passed to the builder; Scale never applies to these.
     */
    private final int commonMarginTop;
    private final int commonMarginStart;
    private final int commonMarginENd;
    private final int commonMarginBottom;
    private final int commonHudWidth;
    private final int commonHudHeight;
    private final int commonRoadNameMaxWidth;
    private final int commonCrossEnlargeHeight;
    private final int commonServerAreaHeight;
    /**
     * Not final like the fields above, but nothing in this class writes them after construction.
     */
    private int width;
    private int height;
    private int margin;
    private int disPlayWidth;
    private int disPlayHeight;

    //等比覆盖
    public Float Scale = ViewScaleUtils.mirrorCustomScale;


    /**
     * Copies each builder value; Scale is not among them, since its field initializer has already
     * run before this body.
     */
    private SafeAreaConfig(Builder builder) {
        this.paddingLeft = builder.paddingLeft;
        this.paddingTop = builder.paddingTop;
        this.paddingRight = builder.paddingRight;
        this.paddingBottom = builder.paddingBottom;
        this.commonMarginTop = builder.commonMarginTop;
        this.commonMarginStart = builder.commonMarginStart;
        this.commonMarginENd = builder.commonMarginENd;
        this.commonMarginBottom = builder.commonMarginBottom;
        this.commonHudWidth = builder.commonHudWidth;
        this.commonHudHeight = builder.commonHudHeight;
        this.commonRoadNameMaxWidth = builder.commonRoadNameMaxWidth;
        this.commonCrossEnlargeHeight = builder.commonCrossEnlargeHeight;
        this.commonServerAreaHeight = builder.commonServerAreaHeight;
        this.width = builder.width;
        this.height = builder.height;
        this.margin = builder.margin;
        this.disPlayWidth = builder.disPlayWidth;
        this.disPlayHeight = builder.disPlayHeight;

    }

    /**
     * Prints the raw stored values rather than scaled ones; height, disPlayWidth and disPlayHeight
     * are left out.
     */
    @Override
    public String toString() {
        return "SafeAreaConfig{" +
                "paddingLeft=" + paddingLeft +
                ", paddingTop=" + paddingTop +
                ", paddingRight=" + paddingRight +
                ", paddingBottom=" + paddingBottom +
                ", commonMarginTop=" + commonMarginTop +
                ", commonMarginStart=" + commonMarginStart +
                ", commonMarginENd=" + commonMarginENd +
                ", commonMarginBottom=" + commonMarginBottom +
                ", commonHudWidth=" + commonHudWidth +
                ", commonHudHeight=" + commonHudHeight +
                ", commonRoadNameMaxWidth=" + commonRoadNameMaxWidth +
                ", commonCrossEnlargeHeight=" + commonCrossEnlargeHeight +
                ", commonServerAreaHeight=" + commonServerAreaHeight +
                ", width=" + width +
                ", margin=" + margin +
                ", Scale=" + Scale +
                '}';
    }

    /**
     * Multiplies by Scale and truncates toward zero: disPlayWidth 1920 with Scale 0.75 gives 1440,
     * and 1001 gives 750.75, returned as 750. Scale is unboxed here, so a null Scale throws
     * NullPointerException.
     */
    public int getDisPlayWidth() {
        return (int) (disPlayWidth * Scale);
    }

    /**
     * Height scales the same way: disPlayHeight 720 at Scale 1.25 gives 900.
     */
    public int getDisPlayHeight() {
        return (int) (disPlayHeight * Scale);
    }


    /**
     * Same scaling as the display getters: width 800 at Scale 1.5 gives 1200.
     */
    public int getWidth() {
        return (int) (width * Scale);
    }

    public int getHeight() {
        return (int) (height * Scale);
    }

    /**
     * A margin of 5 at Scale 0.5 is 2.5, returned as 2; small values can round down to 0.
     */
    public int getMargin() {
        return (int) (margin * Scale);
    }

    /**
     * Each padding scales alike: paddingLeft 30 at Scale 0.5 gives 15.
     */
    public int getPaddingLeft() {
        return (int) (paddingLeft * Scale);
    }

    public int getPaddingTop() {
        return (int) (paddingTop * Scale);
    }

    public int getPaddingRight() {
        return (int) (paddingRight * Scale);
    }

    public int getPaddingBottom() {
        return (int) (paddingBottom * Scale);
    }

    /**
     * From here on the getters return builder values unchanged, whatever Scale holds.
     */
    public int getCommonMarginTop() {
        return commonMarginTop;
    }

    public int getCommonMarginStart() {
        return commonMarginStart;
    }

    public int getCommonMarginENd() {
        return commonMarginENd;
    }

    public int getCommonMarginBottom() {
        return commonMarginBottom;
    }

    public int getCommonHudWidth() {
        return commonHudWidth;
    }

    public int getCommonHudHeight() {
        return commonHudHeight;
    }

    public int getCommonRoadNameMaxWidth() {
        return commonRoadNameMaxWidth;
    }

    public int getCommonCrossEnlargeHeight() {
        return commonCrossEnlargeHeight;
    }

    public int getCommonServerAreaHeight() {
        return commonServerAreaHeight;
    }

    /**
     * Mutable collector for every size; any value never set stays 0, and each setter returns this
     * builder for chaining.
     */
    public static final class Builder {
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBottom;
        private int commonMarginTop;
        private int commonMarginStart;
        private int commonMarginENd;
        private int commonMarginBottom;
        private int commonHudWidth;
        private int commonHudHeight;
        private int commonRoadNameMaxWidth;
        private int commonCrossEnlargeHeight;
        private int commonServerAreaHeight;
        private int width;
        private int height;
        private int margin;
        private int disPlayWidth;
        private int disPlayHeight;

        public Builder() {
        }

        /**
         * Padding setters take unscaled values; the matching getters multiply by Scale.
         */
        public Builder paddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
            return this;
        }

        public Builder paddingTop(int paddingTop) {
            this.paddingTop = paddingTop;
            return this;
        }

        public Builder paddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
            return this;
        }

        public Builder paddingBottom(int paddingBottom) {
            this.paddingBottom = paddingBottom;
            return this;
        }

        /**
         * Common sizes set here are read back unchanged.
         */
        public Builder commonMarginTop(int commonMarginTop) {
            this.commonMarginTop = commonMarginTop;
            return this;
        }

        public Builder commonMarginStart(int commonMarginStart) {
            this.commonMarginStart = commonMarginStart;
            return this;
        }

        public Builder commonMarginENd(int commonMarginENd) {
            this.commonMarginENd = commonMarginENd;
            return this;
        }

        public Builder commonMarginBottom(int commonMarginBottom) {
            this.commonMarginBottom = commonMarginBottom;
            return this;
        }

        public Builder commonHudWidth(int commonHudWidth) {
            this.commonHudWidth = commonHudWidth;
            return this;
        }

        public Builder commonHudHeight(int commonHudHeight) {
            this.commonHudHeight = commonHudHeight;
            return this;
        }

        public Builder commonRoadNameMaxWidth(int commonRoadNameMaxWidth) {
            this.commonRoadNameMaxWidth = commonRoadNameMaxWidth;
            return this;
        }

        public Builder commonCrossEnlargeHeight(int commonCrossEnlargeHeight) {
            this.commonCrossEnlargeHeight = commonCrossEnlargeHeight;
            return this;
        }

        public Builder commonServerAreaHeight(int commonServerAreaHeight) {
            this.commonServerAreaHeight = commonServerAreaHeight;
            return this;
        }

        /**
         * width, height and margin are stored unscaled and scaled on read.
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder margin(int margin) {
            this.margin = margin;
            return this;
        }

        /**
         * The display size pair is also scaled on read, e.g. disPlayHeight 1080 at Scale 0.5 reads
         * back as 540.
         */
        public Builder disPlayWidth(int disPlayWidth) {
            this.disPlayWidth = disPlayWidth;
            return this;
        }

        public Builder disPlayHeight(int disPlayHeight) {
            this.disPlayHeight = disPlayHeight;
            return this;
        }

        /**
         * Each call makes a new config holding copies of the current int values, so later builder
         * changes don't affect configs already built.
         */
        public SafeAreaConfig build() {
            return new SafeAreaConfig(this);
        }
    }
}
