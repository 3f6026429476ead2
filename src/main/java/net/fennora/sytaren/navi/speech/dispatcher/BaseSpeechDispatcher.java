package net.fennora.sytaren.navi.speech.dispatcher;

/**
 * Plans a route for a place the voice assistant picked, on one map engine, and tells the speech
 * side how it went.
 */
public abstract class BaseSpeechDispatcher {

    /**
     * Result of one voice route plan; exactly one of the two is called per plan.
     */
    public interface onPlanResultListener {
        void onSuccess();

        void onFail(int code, String msg);
    }

    /**
     * At most one listener waits; a new plan replaces it, and the earlier caller then gets no
     * result.
     */
    private onPlanResultListener pendingListener;

    /**
     * Remembers who waits for the next plan result.
     */
    protected synchronized void setPending(onPlanResultListener listener) {
        pendingListener = listener;
    }

    /**
     * Hands the result to the waiting listener once.
     */
    protected void notifySuccess() {
        // Taken and cleared under the lock, then called outside it: a late second result finds
        // nothing, and a listener may start another plan without blocking.
        onPlanResultListener listener = takePending();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    protected void notifyFail(int code, String msg) {
        onPlanResultListener listener = takePending();
        if (listener != null) {
            listener.onFail(code, msg);
        }
    }

    private synchronized onPlanResultListener takePending() {
        onPlanResultListener listener = pendingListener;
        pendingListener = null;
        return listener;
    }
}
