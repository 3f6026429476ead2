package net.fennora.sytaren.system.pay;

/**
 * Posted on EventBus when a payment ends.
 */
public class PayResult {
    /**
     * true only for a finished payment. Failed, cancelled or unanswered payments are posted as
     * false.
     */
    public boolean isSuccess;

    public PayResult(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
