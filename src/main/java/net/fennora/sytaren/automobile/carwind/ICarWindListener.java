/*
 * Called by CarWindowsManager with the new state whenever a slot's value changes.
 */
package net.fennora.sytaren.automobile.carwind;

/**
 * 车窗、后备箱状态变化（1 打开，0 关闭）
 */
public interface ICarWindListener {
    void onTopType(int topType);

    void onLeftType(int leftType);

    void onRightType(int rightType);

    void onCarTrunkType(int carTrunkType);
}
