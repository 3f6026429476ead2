package net.fennora.sytaren.system.model.imodel.impl;

import io.reactivex.rxjava3.core.Observable;

import net.fennora.sytaren.common.httpapi.request.BindThirdRequest;
import net.fennora.sytaren.common.httpapi.response.BindThirdResponse;

/**
 * Binds a phone number or third-party account to the logged-in account.
 */
public class BindThirdModel {

    /**
     * @param type 0 binds the account named in the request
     */
    public Observable<BindThirdResponse> getHttpResponse(int type, BindThirdRequest request) {
        // Each call builds a new SystemApi for "bind-third", and the answer is parsed as
        // BindThirdResponse.
        return new SystemApi<>("bind-third", BindThirdResponse.class).request(request);
    }
}
