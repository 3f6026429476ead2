/*
 * Declares the white-app-list call with an Object body type; a single answer, read as
 * WhiteAndBlackAppListResponse, carries both the allowed and the refused apps.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.response.WhiteAndBlackAppListResponse;

/**
 * Apps allowed and refused in the twin space.
 */
public class WhiteAppListHttp extends HttpApiBase<Object, WhiteAndBlackAppListResponse> {

    @Override
    public String getApiName() {
        // Call name for HttpApiBase.
        return "white-app-list";
    }

    @Override
    protected Class<WhiteAndBlackAppListResponse> getClazz() {
        return WhiteAndBlackAppListResponse.class;
    }
}
