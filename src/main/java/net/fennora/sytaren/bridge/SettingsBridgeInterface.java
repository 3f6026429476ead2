/*
 * Notifies that the setting for showing the floating button has changed.
 */
package net.fennora.sytaren.bridge;


/**
 * 设置项变化通知
 */
public interface SettingsBridgeInterface {

    void onShowFloatButtonSettingChanged(boolean show);
}
