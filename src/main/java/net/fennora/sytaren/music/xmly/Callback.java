package net.fennora.sytaren.music.xmly;

/**
 * Answer of a Ximalaya API call: the response text, or a code (-1001 offline, -1002/-1003 failed,
 * -1004 server error, -1008 empty body) and a message.
 */
public interface Callback {
    void success(String result);

    /**
     * code takes one of the values listed above, and message says what went wrong.
     */
    void failure(int code, String message);
}
