/*
 * Plain holder for one settings row: a String key and an int value with getters and setters, and
 * getBooleanValue reading that int as a flag.
 */
package net.fennora.sytaren.common.database.model;

/**
 * One row of the settings table: an integer value under a key; booleans are stored as 1 and 0.
 */
public class NativeSetting {
    private String setting_key;
    private int setting_value;

    public NativeSetting() {
    }

    public NativeSetting(String settingKey, int settingValue) {
        this.setting_key = settingKey;
        this.setting_value = settingValue;
    }

    public String getSetting_key() {
        return setting_key;
    }

    public void setSetting_key(String settingKey) {
        this.setting_key = settingKey;
    }

    public int getSetting_value() {
        return setting_value;
    }

    public void setSetting_value(int settingValue) {
        this.setting_value = settingValue;
    }

    public boolean getBooleanValue() {
        // Only exactly 1 counts as true, so 0, 2 or -1 all give false.
        return setting_value == 1;
    }

    @Override
    public String toString() {
        return "NativeSetting{" + setting_key + "=" + setting_value + "}";
    }
}
