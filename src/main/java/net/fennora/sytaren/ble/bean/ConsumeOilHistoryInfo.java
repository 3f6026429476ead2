/*
 * Holds one day's fuel use as a mutable bean; the date string and the long amount are set
 * separately, with no checks on either.
 */
package net.fennora.sytaren.ble.bean;

/**
 * Fuel used on one day (yyyy-MM-dd).
 */
public class ConsumeOilHistoryInfo {
    private String date;
    private long oilConsume;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getOilConsume() {
        return oilConsume;
    }

    public void setOilConsume(long oilConsume) {
        this.oilConsume = oilConsume;
    }
}
