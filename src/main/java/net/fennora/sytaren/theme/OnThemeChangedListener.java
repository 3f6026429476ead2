/*
 * Implementers must handle theme changes; mode changes are optional, since the default method does
 * nothing.
 */
package net.fennora.sytaren.theme;

/**
 * 皮肤变化监听，注册时立即回调一次当前皮肤
 */
public interface OnThemeChangedListener {

    void onThemeChanged(Theme theme);

    /**
     * 皮肤模式设置变化（自动/深色/浅色）
     */
    default void onThemeModeChanged(ThemeMode mode) {
    }
}
