/*
 * Declares the user-info call: UserInfoRequest is the body and UserInfoResponse is the type the
 * answer is read into.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.UserInfoRequest;
import net.fennora.sytaren.common.httpapi.response.UserInfoResponse;

/**
 * The user's profile and sign-in state.
 */
public class UserInfo extends HttpApiBase<UserInfoRequest, UserInfoResponse> {

    @Override
    public String getApiName() {
        // Call name handed to HttpApiBase.
        return "user-info";
    }

    @Override
    protected Class<UserInfoResponse> getClazz() {
        return UserInfoResponse.class;
    }
}
