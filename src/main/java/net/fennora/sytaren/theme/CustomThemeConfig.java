/*
 * Holds four fixed theme-package settings, filled either by the Builder or copied from an
 * EcThemeConfig. The Builder can derive the directory and both package file names from one type
 * string, or take each value directly. build() copies the values once, so later Builder calls do
 * not change a config already built.
 */
package net.fennora.sytaren.theme;

import net.fennora.sytaren.config.local.EcThemeConfig;

/**
 * 定制皮肤配置：assets 下的目录与深色、浅色皮肤包文件名
 */
public class CustomThemeConfig {
    private final String assetsDir;
    private final String darkAssetsFileName;
    private final String lightAssetsFileName;
    /**
     * Starts as true when the config is made through the Builder.
     */
    private final boolean defaultThemeDark;

    private CustomThemeConfig(Builder builder) {
        this.assetsDir = builder.assetsDir;
        this.darkAssetsFileName = builder.darkAssetsFileName;
        this.lightAssetsFileName = builder.lightAssetsFileName;
        this.defaultThemeDark = builder.defaultThemeDark;
    }

    /**
     * Copies the values from the local theme configuration as they are, with no defaults applied.
     */
    public CustomThemeConfig(EcThemeConfig config) {
        this.assetsDir = config.getAssetsDir();
        this.darkAssetsFileName = config.getDarkAssetsFileName();
        this.lightAssetsFileName = config.getLightAssetsFileName();
        this.defaultThemeDark = config.getDefaultThemeDark();
    }

    public String getAssetsDir() {
        return assetsDir;
    }

    public String getDarkAssetsFileName() {
        return darkAssetsFileName;
    }

    public String getLightAssetsFileName() {
        return lightAssetsFileName;
    }

    public boolean isDefaultThemeDark() {
        return defaultThemeDark;
    }

    @Override
    public String toString() {
        return "CustomThemeConfig{assetsDir='" + assetsDir + "', dark='" + darkAssetsFileName
                + "', light='" + lightAssetsFileName + "', defaultThemeDark=" + defaultThemeDark + '}';
    }

    public static class Builder {
        private String assetsDir;
        /**
         * Used only to build the derived file names; it is not copied into the built config.
         */
        private String type;
        private String darkAssetsFileName;
        private String lightAssetsFileName;
        private boolean defaultThemeDark = true;

        public Builder setAssetsDir(String assetsDir) {
            this.assetsDir = assetsDir;
            return this;
        }

        /**
         * 按类型命名：目录 theme_type，文件 theme_dark_type.apk / theme_light_type.apk
         */
        public Builder setAssetsDirType(String type) {
            // Also sets the directory, so a later setAssetsDir overrides it and an earlier one is
            // overwritten.
            this.type = type;
            this.assetsDir = "theme_" + type;
            return this;
        }

        public Builder setDarkAssetsFileName(String darkAssetsFileName) {
            this.darkAssetsFileName = darkAssetsFileName;
            return this;
        }

        public Builder setDarkAssetsFileName() {
            // Needs setAssetsDirType first: with type "blue" the name is "theme_dark_blue.apk",
            // and without a type it becomes "theme_dark_null.apk".
            return setDarkAssetsFileName("theme_dark_" + type + ".apk");
        }

        public Builder setLightAssetsFileName(String lightAssetsFileName) {
            this.lightAssetsFileName = lightAssetsFileName;
            return this;
        }

        public Builder setLightAssetsFileName() {
            // Same rule as the dark name. The type is read when this is called, so a type set
            // afterwards does not change the name.
            return setLightAssetsFileName("theme_light_" + type + ".apk");
        }

        public Builder setDefaultThemeDark(boolean defaultThemeDark) {
            this.defaultThemeDark = defaultThemeDark;
            return this;
        }

        public CustomThemeConfig build() {
            return new CustomThemeConfig(this);
        }
    }
}
