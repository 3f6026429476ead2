package net.fennora.custom.home.enums;

/**
 * Size of a home container or widget in grid units, width x height (3x1 is a bar, 3x6 the big
 * block).
 */
public enum WidgetSizeType {
    /**
     * Every size is three units wide; only the height differs.
     */
    S3_1,
    S3_2,
    S3_3,
    S3_6
}
