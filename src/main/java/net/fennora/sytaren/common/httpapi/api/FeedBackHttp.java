/*
 * Declares the feedback call with Object as its request type, so both FeedBackConfigRequest and
 * FeedBackRequest bodies can go through it; answers are read as FeedBackConfigResponse.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.response.FeedBackConfigResponse;

/**
 * Feedback: the form choices (config) and submitting one.
 */
public class FeedBackHttp extends HttpApiBase<Object, FeedBackConfigResponse> {

    @Override
    public String getApiName() {
        return "feedback";
    }

    @Override
    protected Class<FeedBackConfigResponse> getClazz() {
        return FeedBackConfigResponse.class;
    }
}
