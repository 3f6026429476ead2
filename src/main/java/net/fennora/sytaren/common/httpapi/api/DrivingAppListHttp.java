/*
 * Declares the driving-app-list call: a DrivingRequest with its action name goes out, and the
 * answer is read as DrivingAppListResponse.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.DrivingRequest;
import net.fennora.sytaren.common.httpapi.response.DrivingAppListResponse;

/**
 * Fetches the apps allowed while driving.
 */
public class DrivingAppListHttp extends HttpApiBase<DrivingRequest, DrivingAppListResponse> {

    @Override
    public String getApiName() {
        // Name under which HttpApiBase sends this call.
        return "driving-app-list";
    }

    @Override
    protected Class<DrivingAppListResponse> getClazz() {
        return DrivingAppListResponse.class;
    }
}
