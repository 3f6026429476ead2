/*
 * Two-valued theme type, dark or light, with no data or behaviour.
 */
package net.fennora.sytaren.theme;

/**
 * 皮肤类型：深色或浅色
 */
public enum ThemeType {
    DARK,
    LIGHT
}
