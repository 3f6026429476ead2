/*
 * Declares the account operations of the login pages as RxJava Observables: sending an SMS code, a
 * resend countdown, logging in directly or through the SDK, and saving either kind of login
 * response. It also turns a third-party authorisation into a login request.
 */
package net.fennora.sytaren.system.model.imodel;

import java.util.Map;

import io.reactivex.rxjava3.core.Observable;

import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.httpapi.request.LoginRequest;
import net.fennora.sytaren.common.httpapi.request.LoginTalkRequest;
import net.fennora.sytaren.common.httpapi.request.SmsRequest;
import net.fennora.sytaren.common.httpapi.response.LoginResponse;
import net.fennora.sytaren.common.httpapi.response.LoginResponseOnSdk;
import net.fennora.sytaren.common.httpapi.response.SmsResponse;

/**
 * Account calls of the login pages.
 */
public interface ILoginFragmentModel {
    /**
     * Requests an SMS verification code for the number in the request.
     */
    Observable<SmsResponse> getSmsResponse(SmsRequest request);

    /**
     * Ticks 0, 1, 2 ... once a second, 61 ticks.
     */
    Observable<Long> getCountDown();

    Observable<LoginResponse> getLoginResponse(LoginRequest request);

    Observable<LoginResponseOnSdk> getLoginResponseOnSdk(LoginTalkRequest request);

    /**
     * Emits whether the response could be stored.
     */
    Observable<Boolean> saveLoginResponse(LoginResponse response);

    Observable<Boolean> saveLoginResponseOnSdk(LoginResponseOnSdk response);

    /**
     * Turns a third-party authorisation into the login request of that platform.
     */
    Observable<LoginRequest> onComplete(SharePlatform platform, int action, Map<String, String> data);

    boolean isRequesting();
}
