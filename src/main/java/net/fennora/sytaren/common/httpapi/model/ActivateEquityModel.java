package net.fennora.sytaren.common.httpapi.model;

/**
 * Device and the paid functions to activate or look up.
 */
public class ActivateEquityModel {
    public String device_id;
    /**
     * Several functions can be handled in one call for one device.
     */
    public String[] function_codes;
}
