package net.fennora.sytaren.common.httpapi;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

/**
 * Listener whose failure path, unless overridden, toasts the server's error code through
 * ToastHttpCodeMessage (which also logs the user out on a token error).
 */
public abstract class BaseJsonHttpResponseListener<T> implements HttpApiBase.JsonHttpResponseListener<T> {
    private static final String TAG = "BaseJsonHttpResponseListener";

    /**
     * Subclasses still implement onSuccess. Override this method to show their own failure text
     * instead.
     */
    @Override
    public void onFailure(Throwable e, String rawString) {
        L.e(TAG, "onFailure: " + rawString);
        // Other throwables are only logged, with no message to the user.
        if (e instanceof HttpApiBase.JsonHttpResponseException) {
            HttpApiBase.JsonHttpResponseException exception = (HttpApiBase.JsonHttpResponseException) e;
            ToastHttpCodeMessage.toastCodeMessage(MainApplication.getInstance(), exception.getCode(), exception.getMessage());
        }
    }
}
