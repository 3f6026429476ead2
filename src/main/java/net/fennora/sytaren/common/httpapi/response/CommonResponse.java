package net.fennora.sytaren.common.httpapi.response;

/**
 * Answer of calls that only succeed or fail (logout, unbind).
 */
public class CommonResponse {
}
