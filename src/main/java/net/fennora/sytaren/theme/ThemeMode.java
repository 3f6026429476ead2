package net.fennora.sytaren.theme;

/**
 * 皮肤模式：自动（跟随日出日落或车机夜间开关）、深色、浅色
 */
public enum ThemeMode {
    AUTO,
    DARK,
    LIGHT;

    /**
     * Stored name back to a mode; an unknown or missing name gives the fallback.
     */
    static ThemeMode convert(String name, ThemeMode fallback) {
        if (name != null) {
            for (ThemeMode mode : values()) {
                // Matched against name(), so renaming a constant makes values stored under the old
                // name fall back.
                if (mode.name().equals(name)) {
                    return mode;
                }
            }
        }
        return fallback;
    }
}
