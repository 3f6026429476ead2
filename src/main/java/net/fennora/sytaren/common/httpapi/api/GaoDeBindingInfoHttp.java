/*
 * Declares the map licence binding call: GaoDeBindingInfoRequest, filled through formatData, is
 * the body, and GaoDeBindingInfoResponse is the type the answer is read into.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.GaoDeBindingInfoRequest;
import net.fennora.sytaren.common.httpapi.response.GaoDeBindingInfoResponse;

/**
 * Binds a car terminal to the map licence of the user.
 */
public class GaoDeBindingInfoHttp extends HttpApiBase<GaoDeBindingInfoRequest, GaoDeBindingInfoResponse> {

    @Override
    public String getApiName() {
        // Call name for HttpApiBase.
        return "gaode-binding-info";
    }

    @Override
    protected Class<GaoDeBindingInfoResponse> getClazz() {
        return GaoDeBindingInfoResponse.class;
    }
}
