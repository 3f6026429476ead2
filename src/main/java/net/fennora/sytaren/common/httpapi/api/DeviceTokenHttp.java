/*
 * Declares the device-token call, which is sent with a DeviceTokenRequest and names no answer
 * class.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.DeviceTokenRequest;

/**
 * Registers the user's push token.
 */
public class DeviceTokenHttp extends HttpApiBase<DeviceTokenRequest, Object> {

    @Override
    public String getApiName() {
        return "device-token";
    }

    /**
     * Null, so no type is given for reading the answer.
     */
    @Override
    protected Class<Object> getClazz() {
        return null;
    }
}
