package net.fennora.sytaren.common.httpapi.model;

/**
 * One purchase: the function bought, where and under which order, and how long it runs (renew_time
 * in time_unit).
 */
public class RecordOrderModel {
    public String function_code;
    public String platform;
    public String platform_order_no;
    public String product_id;
    /**
     * Count of time_unit units: 3 means three of whatever time_unit names.
     */
    public long renew_time;
    public String time_unit;
}
