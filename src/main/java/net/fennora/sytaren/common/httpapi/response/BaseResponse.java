package net.fennora.sytaren.common.httpapi.response;

/**
 * Answer without content.
 */
public class BaseResponse {
}
