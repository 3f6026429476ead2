/*
 * Single-method back-press hook; its boolean result is described below.
 */
package net.sytaren.baidumap.inter;

public interface OnBackPressedListener {
    /**
     * @return 是否成功处理点击事件
     */
    boolean onBackPressed();
}
