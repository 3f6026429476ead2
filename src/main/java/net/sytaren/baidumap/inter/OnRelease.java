/*
 * Single-method hook for objects that free their resources when asked.
 */
package net.sytaren.baidumap.inter;

public interface OnRelease {
    void release();
}
