package net.fennora.sytaren.common.httpapi.request;

/**
 * Base of the request bodies: HttpApiBase.setBody(BaseRequest) sends any of them as the call's
 * "context" in JSON.
 */
public class BaseRequest {
}
