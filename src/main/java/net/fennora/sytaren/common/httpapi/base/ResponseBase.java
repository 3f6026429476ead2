/*
 * Empty answer type that ErrorReport uses; it keeps no fields.
 */
package net.fennora.sytaren.common.httpapi.base;

public class ResponseBase {
}
