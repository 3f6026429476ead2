package net.fennora.sytaren.sdk_communication;

/**
 * Answer to a custom-protocol request sent with PxcCustomProtocolHandler.sendCustomData.
 */
public interface IOnCustomDataResponse {
    void onResponse(int subCmd, byte[] data);

    /**
     * code -1: no answer within the timeout; -2: the request was dropped (not connected).
     */
    void onError(int code, String msg);
}
