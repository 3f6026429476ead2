package net.fennora.sytaren.common.httpapi;

/**
 * Told of every answer whose code is not 0.
 */
public interface HttpErrorListener {
    /**
     * The url lets one listener tell which call failed.
     */
    void onResponseError(String url, int code, String message);
}
