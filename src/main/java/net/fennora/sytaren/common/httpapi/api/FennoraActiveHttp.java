package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.FennoraActiveRequest;

/**
 * Activation by phone: captcha, login and status. The activation server refuses what it cannot verify.
 */
public class FennoraActiveHttp extends HttpApiBase<FennoraActiveRequest, Object> {

    @Override
    public String getApiName() {
        return "fennora-active";
    }

    @Override
    protected Class<Object> getClazz() {
        // Returns null because this call has no response class.
        return null;
    }
}
