/*
 * Declares the logout call with a LoginOutReqeust body; the answer is read as the general
 * CommonResponse rather than a type of its own.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.LoginOutReqeust;
import net.fennora.sytaren.common.httpapi.response.CommonResponse;

/**
 * Logs the account out.
 */
public class LoginOutHttp extends HttpApiBase<LoginOutReqeust, CommonResponse> {

    @Override
    public String getApiName() {
        return "logout";
    }

    @Override
    protected Class<CommonResponse> getClazz() {
        return CommonResponse.class;
    }
}
