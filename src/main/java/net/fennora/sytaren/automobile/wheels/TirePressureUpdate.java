/*
 * Public entry point for pressure readings, since the manager's update methods are
 * package-private; each call forwards to the singleton.
 */
package net.fennora.sytaren.automobile.wheels;

/**
 * 写入胎压数据（value 以 0.1 bar 为单位，warning 表示胎压告警），变化时通知监听者
 */
public final class TirePressureUpdate {

    private TirePressureUpdate() {
    }

    /**
     * E.g. value 25 means 2.5 bar; repeating the same value and warning notifies no one.
     */
    public static void setUpdateFrontLeft(int value, boolean warning) {
        TirePressureManager.getInstance().updateFrontLeft(value, warning);
    }

    public static void setUpdateFrontRight(int value, boolean warning) {
        TirePressureManager.getInstance().updateFrontRight(value, warning);
    }

    public static void setUpdateRearLeft(int value, boolean warning) {
        TirePressureManager.getInstance().updateRearLeft(value, warning);
    }

    public static void setUpdateRearRight(int value, boolean warning) {
        TirePressureManager.getInstance().updateRearRight(value, warning);
    }
}
