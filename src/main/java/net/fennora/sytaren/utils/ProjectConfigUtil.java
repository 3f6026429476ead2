/*
 * Asks the SDK configuration from KeyConfig whether a flavor is valid for a channel and maps the
 * answer to ALLOW or REFUSE; a null channel is checked as an empty string.
 */
package net.fennora.sytaren.utils;

import net.fennora.sytaren.config.KeyConfig;

/**
 * 管道 SDK 版本：车机渠道与 flavor 是否在本应用的授权范围内（由 SDK 配置判定）
 */
public class ProjectConfigUtil {
    private static final ProjectConfigUtil INSTANCE = new ProjectConfigUtil();

    public enum ConfigStatus {
        ALLOW,
        REFUSE
    }

    private ProjectConfigUtil() {
    }

    public static ProjectConfigUtil getInstance() {
        return INSTANCE;
    }

    public ConfigStatus requestConfig(String channel, int flavor) {
        boolean valid = KeyConfig.sdkConfig().verifyFlavor(flavor, channel == null ? "" : channel);
        return valid ? ConfigStatus.ALLOW : ConfigStatus.REFUSE;
    }
}
