package net.fennora.sytaren.config;

/**
 * 宿主应用（SDK 接入方）传入的第三方密钥配置
 */
public class ThirdKeyConfig {
}
