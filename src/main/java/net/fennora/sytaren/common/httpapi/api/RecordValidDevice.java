/*
 * Declares the record-valid-device call; its body type is Object, and the answer is read as
 * RecordValidDeviceResponse.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.response.RecordValidDeviceResponse;

/**
 * Records the phone's hardware and gets its performance level.
 */
public class RecordValidDevice extends HttpApiBase<Object, RecordValidDeviceResponse> {

    @Override
    public String getApiName() {
        // Call name handed to HttpApiBase.
        return "record-valid-device";
    }

    @Override
    protected Class<RecordValidDeviceResponse> getClazz() {
        return RecordValidDeviceResponse.class;
    }
}
