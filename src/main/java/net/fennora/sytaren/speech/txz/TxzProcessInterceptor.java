/*
 * Wraps one recognized TXZ sentence and its dialog flag while the app's handlers decide on it. The
 * score and the final answer are delegated to the wrapped listener. Once any handler answers, the
 * object marks itself intercepted. The type is free state that handlers set and read.
 */
package net.fennora.sytaren.speech.txz;

import net.fennora.sytaren.speech.IProcessInterceptor;

/**
 * A TXZ sentence on its way through the app's handlers; the answer goes back to the platform's
 * interceptor.
 */
public class TxzProcessInterceptor implements IProcessInterceptor {
    private final TxzShowingObject object;
    private final boolean inDialog;
    private final IProcessInterceptor listener;
    private int type;
    private boolean intercepted;

    public TxzProcessInterceptor(TxzShowingObject object, boolean inDialog, IProcessInterceptor listener) {
        this.object = object;
        this.inDialog = inDialog;
        this.listener = listener;
    }

    @Override
    public TxzShowingObject getObject() {
        return object;
    }

    @Override
    public int getScore() {
        // Without a listener the score is 0.
        return listener != null ? listener.getScore() : 0;
    }

    @Override
    public boolean isInDialog() {
        return inDialog;
    }

    @Override
    public boolean getInterceptState() {
        return intercepted;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void callBackInterceptor(String tts, boolean exit, Runnable afterRunnable) {
        // Set before forwarding, so getInterceptState is true even when there is no listener.
        intercepted = true;
        if (listener != null) {
            listener.callBackInterceptor(tts, exit, afterRunnable);
        } else if (afterRunnable != null) {
            afterRunnable.run();
        }
    }
}
