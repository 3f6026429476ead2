package net.fennora.sytaren.speech.txz.tmp;

/**
 * A search or plan the TXZ platform may cancel; the platform tells the one who started it.
 */
public class ITmpCancelableTask {
    /**
     * volatile, so a cancel on one thread is seen by the thread checking isCanceled. It is
     * one-way, with no reset.
     */
    private volatile boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
