package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.CustomMadeRequest;
import net.fennora.sytaren.common.httpapi.response.CustomMadeResponse;

/**
 * Fetches the customisation of this app for its project (switches, logo, portrait apps).
 */
public class CustomMadeHttp extends HttpApiBase<CustomMadeRequest, CustomMadeResponse> {

    @Override
    public String getApiName() {
        // This is the call name the server expects; the project is carried in the request.
        return "custom-made-app";
    }

    @Override
    protected Class<CustomMadeResponse> getClazz() {
        return CustomMadeResponse.class;
    }
}
