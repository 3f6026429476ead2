/*
 * Holds one setting, the key of the default wallpaper, set through the Builder; build() without a
 * key gives a config whose key is null.
 */
package net.fennora.sytaren.theme;

/**
 * 定制壁纸配置：默认壁纸的 key（见 ThemeConfig.kt 的 WALLPAPER_CONFIG）
 */
public class CustomWallpaperConfig {
    private final String defaultWallpaperKey;

    private CustomWallpaperConfig(Builder builder) {
        this.defaultWallpaperKey = builder.defaultWallpaperKey;
    }

    public String getDefaultWallpaperKey() {
        return defaultWallpaperKey;
    }

    /**
     * Each build() returns a new config made from the Builder's current key.
     */
    public static class Builder {
        private String defaultWallpaperKey;

        public Builder setDefaultWallpaperKey(String key) {
            this.defaultWallpaperKey = key;
            return this;
        }

        public CustomWallpaperConfig build() {
            return new CustomWallpaperConfig(this);
        }
    }
}
