package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.response.CheckUpdateResponse;

/**
 * Asks for the newest version of this app (or the client settings).
 */
public class CheckUpdate extends HttpApiBase<Object, CheckUpdateResponse> {

    @Override
    public String getApiName() {
        // The same call serves app versions and client settings; only the request body differs.
        return "check-update";
    }

    @Override
    protected Class<CheckUpdateResponse> getClazz() {
        return CheckUpdateResponse.class;
    }
}
