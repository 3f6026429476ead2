/*
 * Batch OTA answer: the items that have an update sit one level down, in data.hasUpdateItems.
 */
package net.fennora.sytaren.common.httpapi.response;

import java.util.List;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;

/**
 * Car software parts that have an update.
 */
public class CheckUpdateBatchOtaResponse {
    private CheckUpdateBatchOtaData data;

    public CheckUpdateBatchOtaData getData() {
        return data;
    }

    public static class CheckUpdateBatchOtaData {
        private List<CheckUpdateOtaUpdateData> hasUpdateItems;

        /**
         * Null unless the answer filled it, so callers check before iterating.
         */
        public List<CheckUpdateOtaUpdateData> getHasUpdateItems() {
            return hasUpdateItems;
        }
    }
}
