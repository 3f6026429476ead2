package net.fennora.sytaren.system.model.imodel.impl;

import io.reactivex.rxjava3.core.Observable;

import net.fennora.sytaren.common.httpapi.request.ReleaseThirdReqeust;
import net.fennora.sytaren.common.httpapi.response.CommonResponse;

/**
 * Releases a phone number or third-party account from the logged-in account.
 */
public class UnBindThirdModel {

    public Observable<CommonResponse> getUnBindThirdResponse(ReleaseThirdReqeust request) {
        // The answer comes as CommonResponse; a server failure arrives as the Observable's error.
        return new SystemApi<>("release-third", CommonResponse.class).request(request);
    }
}
