/*
 * Declares the daily sign-in call: SignInRequest is the body and SignInResponse is the type the
 * answer is read into.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.SignInRequest;
import net.fennora.sytaren.common.httpapi.response.SignInResponse;

/**
 * Daily sign-in.
 */
public class SignIn extends HttpApiBase<SignInRequest, SignInResponse> {

    @Override
    public String getApiName() {
        // Call name handed to HttpApiBase.
        return "sign-in";
    }

    @Override
    protected Class<SignInResponse> getClazz() {
        return SignInResponse.class;
    }
}
