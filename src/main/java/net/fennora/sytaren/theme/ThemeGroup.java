/*
 * Theme categories, each with the integer stored in preferences and three flags: fixed dark, fixed
 * light and fixed wallpaper. convert turns a stored integer back into a category.
 */
package net.fennora.sytaren.theme;

/**
 * 皮肤分类，值与 ThemeConfig.kt 中的 themeGroup 对应
 */
public enum ThemeGroup {
    /**
     * Values step by 100. None of the six constants sets forceDark or forceLight, and only the
     * last four fix the wallpaper.
     */
    CUSTOM(100, false, false, false),
    DEFAULT(200, false, false, false),
    WL(300, false, false, true),
    APFU02(400, false, false, true),
    JD(500, false, false, true),
    FORD(600, false, false, true);

    private final int value;
    private final boolean forceDark;
    private final boolean forceLight;
    private final boolean fixWallpaper;

    ThemeGroup(int value, boolean forceDark, boolean forceLight, boolean fixWallpaper) {
        this.value = value;
        this.forceDark = forceDark;
        this.forceLight = forceLight;
        this.fixWallpaper = fixWallpaper;
    }

    public int value() {
        return value;
    }

    /**
     * 该分类固定为深色
     */
    public boolean forceDark() {
        return forceDark;
    }

    /**
     * 该分类固定为浅色
     */
    public boolean forceLight() {
        return forceLight;
    }

    /**
     * 该分类不能换壁纸，切换时恢复默认壁纸
     */
    public boolean fixWallpaper() {
        return fixWallpaper;
    }

    /**
     * An unknown value gives DEFAULT.
     */
    public static ThemeGroup convert(int value) {
        // Linear scan over every constant. For example, 300 gives WL, while 250 or 0 match nothing
        // and fall through to DEFAULT.
        for (ThemeGroup group : values()) {
            if (group.value == value) {
                return group;
            }
        }
        return DEFAULT;
    }
}
