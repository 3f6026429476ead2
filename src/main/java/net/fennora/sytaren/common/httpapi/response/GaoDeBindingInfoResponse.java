package net.fennora.sytaren.common.httpapi.response;

/**
 * Map licence binding: 1 when the terminal is bound, and how many activations remain.
 */
public class GaoDeBindingInfoResponse {
    /**
     * Both fields default to 0 when absent, which reads as not bound and no activations.
     */
    private int bind_status;
    private int available_count;

    public int getBind_status() {
        return bind_status;
    }

    public int getAvailable_count() {
        return available_count;
    }
}
