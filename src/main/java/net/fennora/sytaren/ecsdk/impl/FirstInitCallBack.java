package net.fennora.sytaren.ecsdk.impl;

import net.fennora.sytaren.ecsdk.inter.EcInitCallback;

/**
 * The first key check as a screen shows it: loading, success, failure, or a timeout (no network or
 * no answer, code -100 / InitConfigRunnable.CODE_TIMEOUT).
 */
public abstract class FirstInitCallBack implements EcInitCallback {

    public abstract void onFirstShowLoading();

    public abstract void onInitSuccess();

    public abstract void onInitFail();

    public abstract void onTimeOut();

    @Override
    public void onSuccess() {
        onInitSuccess();
    }

    @Override
    public void onError(int code, String msg) {
        // Both -100 and CODE_TIMEOUT (-101) count as timeouts; any other code, HTTP status codes
        // included, counts as a failure.
        if (code == -100 || code == InitConfigRunnable.CODE_TIMEOUT) {
            onTimeOut();
        } else {
            onInitFail();
        }
    }
}
