/*
 * Declares the batch OTA check. CheckUpdateBatchOtaRequest carries the list of software parts, and
 * CheckUpdateBatchOtaResponse is the answer type.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.CheckUpdateBatchOtaRequest;
import net.fennora.sytaren.common.httpapi.response.CheckUpdateBatchOtaResponse;

/**
 * Asks which car software parts have an update.
 */
public class CheckUpdateBatchOta extends HttpApiBase<CheckUpdateBatchOtaRequest, CheckUpdateBatchOtaResponse> {

    @Override
    public String getApiName() {
        return "check-update-batch-ota";
    }

    @Override
    protected Class<CheckUpdateBatchOtaResponse> getClazz() {
        return CheckUpdateBatchOtaResponse.class;
    }

    /**
     * True marks this call as OTA-related, as UpdateReport does; the other calls shown here keep
     * the base default.
     */
    @Override
    public boolean isOTACorrelation() {
        return true;
    }
}
