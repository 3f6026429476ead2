/*
 * Extends the PSN base, so the action name set through PsnFennoraActiveRequest goes out beside the
 * purchase record held in data.
 */
package net.fennora.sytaren.common.httpapi.request;

import net.fennora.sytaren.common.httpapi.model.CreateRecordModel;

/**
 * Records purchases of a device.
 */
public class RecordOrderRequest extends PsnFennoraActiveRequest {
    private CreateRecordModel data;

    public void setCreateRecordModel(CreateRecordModel data) {
        this.data = data;
    }
}
