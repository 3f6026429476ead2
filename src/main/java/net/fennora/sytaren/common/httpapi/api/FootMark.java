/*
 * Declares the foot-mark call: a FootMarkRequest naming the action and navi codes goes out, and
 * the answer is read as FootMarkResponse.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.FootMarkRequest;
import net.fennora.sytaren.common.httpapi.response.FootMarkResponse;

/**
 * The user's navigation history.
 */
public class FootMark extends HttpApiBase<FootMarkRequest, FootMarkResponse> {

    @Override
    public String getApiName() {
        // Call name for HttpApiBase.
        return "foot-mark";
    }

    @Override
    protected Class<FootMarkResponse> getClazz() {
        return FootMarkResponse.class;
    }
}
