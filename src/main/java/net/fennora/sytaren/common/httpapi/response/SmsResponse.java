package net.fennora.sytaren.common.httpapi.response;

/**
 * Answer of sending an SMS code.
 */
public class SmsResponse {
}
