package net.fennora.sytaren.common.httpapi.request;

/**
 * Asks for the customisation (switches, logo, portrait apps) of this app; the project goes in
 * X-PROJECT.
 */
public class CustomMadeRequest extends BaseRequest {
}
