package net.fennora.sytaren.common;

import net.fennora.sytaren.common.httpapi.response.AcquireRightResponse;
import net.fennora.sytaren.common.httpapi.response.GetDeviceFunctionResponse;
import net.fennora.sytaren.common.httpapi.response.OrderListResponse;

/**
 * Results of the PSN (device, licence, purchase) HTTP calls. Only onSuccess(String) and onError
 * must be implemented; the typed results default to nothing.
 */
public interface HttpResponseCallback {
    void onSuccess(String response);

    void onError(int code, String msg);

    /**
     * A success that comes with a status code goes to onSuccess(String) by default; the code is
     * dropped and only msg is passed on.
     */
    default void onSuccess(int code, String msg) {
        onSuccess(msg);
    }

    default void onRequestAcquireRight(AcquireRightResponse response, String msg) {
    }

    default void onAcquireRightResponse(AcquireRightResponse response, String msg) {
    }

    default void onGetrequestOrderList(OrderListResponse response, String msg) {
    }

    default void onGetDeviceFunctions(GetDeviceFunctionResponse response, String msg) {
    }
}
