package net.fennora.sytaren.ec.group;

/**
 * Results of the group-ride login and logout (code 200 = success).
 */
public interface EcGroupCallback {
    /**
     * code 200 means success; any other code is a failure with its message.
     */
    void loginResponseCallBack(int code, String message);

    void logoutResponseCallBackError(int code, String message);

    /**
     * The group-ride server says the user must log in first.
     */
    default void needLoginResponseCallBack(int code, String message) {
    }
}
