package net.fennora.sytaren.view.model;

/**
 * One purchase as the host app reports it: the function bought, the store and order, and how long
 * it runs (renew_time in time_unit).
 */
public class EcRecordOrderModel {

    public enum TimeUnit {
        DAY("day"),
        MONTH("month"),
        YEAR("year");

        public final String value;

        TimeUnit(String value) {
            this.value = value;
        }
    }

    public EcChargeFunctionEnum function_code;
    public String platform;
    public String platform_order_no;
    public String product_id;
    /**
     * A count of time_unit. For example, renew_time 3 with MONTH is three months.
     */
    public long renew_time;
    public TimeUnit time_unit;
}
