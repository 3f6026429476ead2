package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.UserPayFunctionRequest;
import net.fennora.sytaren.common.httpapi.response.UserPayFunctionResponse;

/**
 * Whether a paid function is charged on a car channel and whether it is paid.
 */
public class UserPayFunction extends HttpApiBase<UserPayFunctionRequest, UserPayFunctionResponse> {

    @Override
    public String getApiName() {
        return "pay-function";
    }

    /**
     * Says whether the function is charged on the channel and paid; both come from the request
     * constructor.
     */
    @Override
    protected Class<UserPayFunctionResponse> getClazz() {
        return UserPayFunctionResponse.class;
    }
}
