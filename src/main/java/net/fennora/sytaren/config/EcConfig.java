/*
 * Holds a third-party key config and a custom theme config. They are built with the nested
 * Builder, whose setters chain and whose builder() copies the current fields into a new EcConfig
 * with final fields.
 */
package net.fennora.sytaren.config;

import net.fennora.sytaren.theme.CustomThemeConfig;

/**
 * SDK 接入方传给 EcManager.preInit 的配置
 */
public class EcConfig {
    private final ThirdKeyConfig thirdKeyConfig;
    private final CustomThemeConfig customThemeConfig;

    /**
     * Only the Builder can construct it; values left unset stay null.
     */
    private EcConfig(Builder builder) {
        this.thirdKeyConfig = builder.thirdKeyConfig;
        this.customThemeConfig = builder.customThemeConfig;
    }

    public ThirdKeyConfig getThirdKeyConfig() {
        return thirdKeyConfig;
    }

    public CustomThemeConfig getCustomThemeConfig() {
        return customThemeConfig;
    }

    public static class Builder {
        /**
         * 投屏类型：车机只显示地图（与 ProjectionType.VIRTUAL_MAP 相同）
         */
        public static final int PROJECT_TYPE_NI = 2;
        private ThirdKeyConfig thirdKeyConfig;
        private CustomThemeConfig customThemeConfig;

        public Builder setThirdKeyConfig(ThirdKeyConfig thirdKeyConfig) {
            this.thirdKeyConfig = thirdKeyConfig;
            return this;
        }

        public Builder setCustomThemeConfig(CustomThemeConfig customThemeConfig) {
            this.customThemeConfig = customThemeConfig;
            return this;
        }

        /**
         * Each call makes a new config, so later setter calls do not change configs already built.
         */
        public EcConfig builder() {
            return new EcConfig(this);
        }
    }
}
