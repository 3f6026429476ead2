package net.fennora.sytaren.common.httpapi.model;

/**
 * One named switch of the customisation answer; "1" means on.
 */
public class CustomSwitch {
    private String switch_name;
    private String switch_value;

    public String getSwitch_name() {
        return switch_name;
    }

    /**
     * A string, not a boolean: compare with "1" to test for on.
     */
    public String getSwitch_value() {
        return switch_value;
    }
}
