package net.fennora.sytaren.common.httpapi.request;

import java.util.List;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaRequestData;

/**
 * Asks for updates of several car software parts at once.
 */
public class CheckUpdateBatchOtaRequest extends BaseRequest {
    private List<CheckUpdateOtaRequestData> data;

    /**
     * Keeps the caller's list itself; later changes to it change the request.
     */
    public CheckUpdateBatchOtaRequest(List<CheckUpdateOtaRequestData> data) {
        this.data = data;
    }
}
