/*
 * Car number and keyboard callbacks; every method defaults to doing nothing.
 */
package net.sytaren.baidumap.inter;

public interface AppInfoCallback {
    default void onCarNumCallBack(String carNumber, int motorcycleCC){}
    default void onKeyboardCallBack(String value){}
    default void onKeyboardSearchClick(){}
}
