package net.fennora.sytaren.common.httpapi;

/**
 * Turns a server code and message into the text shown to the user; an empty result keeps the
 * server's message.
 */
public interface MessageConvert {
    /**
     * The code lets one implementation map each server error to its own text.
     */
    String convertMessage(int code, String message);
}
