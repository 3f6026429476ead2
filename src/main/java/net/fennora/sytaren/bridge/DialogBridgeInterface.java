/*
 * Contract the host implements to show a permission dialog, returning a boolean.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.inter.StandardOnActionListener;

/**
 * 由宿主显示的对话框
 */
public interface DialogBridgeInterface {

    boolean showPermissionDialog(String title, String content, StandardOnActionListener listener);
}
