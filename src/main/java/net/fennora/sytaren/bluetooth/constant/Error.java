/*
 * Maps the app's own Bluetooth error codes, 0 and 1001 to 1005, to short Chinese messages.
 * Importing this class hides java.lang.Error in the importing file.
 */
package net.fennora.sytaren.bluetooth.constant;

/**
 * Error codes of the Bluetooth accessories; the GATT status codes (0 .. 257) are passed on as
 * they come.
 */
public class Error {
    public static final int OK = 0;
    public static final int BLUETOOTH_DISABLE = 1001;
    public static final int ERROR_CONNECT_TIME_OUT = 1002;
    public static final int ERROR_DISCOVER_SERVICE_TIME_OUT = 1003;
    public static final int ERROR_GATT_NULL = 1004;
    public static final int ERROR_REGISTER_NOTIFY = 1005;

    /**
     * Any code not listed falls to the generic Bluetooth error text, including every GATT status
     * other than 0; for example, 133 gives that text, while 0 gives "ok".
     */
    public static String getMessage(int code) {
        switch (code) {
            case OK:
                return "ok";
            case BLUETOOTH_DISABLE:
                return "蓝牙未开启";
            case ERROR_CONNECT_TIME_OUT:
                return "连接超时";
            case ERROR_DISCOVER_SERVICE_TIME_OUT:
                return "发现服务超时";
            case ERROR_GATT_NULL:
                return "连接已断开";
            case ERROR_REGISTER_NOTIFY:
                return "注册通知失败";
            default:
                return "蓝牙错误";
        }
    }
}
