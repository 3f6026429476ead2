package net.fennora.sytaren.common.httpapi.model;

import java.util.List;

/**
 * Purchases to record for one device.
 */
public class CreateRecordModel {
    public String device_id;
    /**
     * One call can record several purchases, all for the same device_id.
     */
    public List<RecordOrderModel> purchase_list;
}
