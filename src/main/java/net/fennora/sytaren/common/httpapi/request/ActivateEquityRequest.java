package net.fennora.sytaren.common.httpapi.request;

import net.fennora.sytaren.common.httpapi.model.ActivateEquityModel;

/**
 * Activates paid functions of a device, or asks about them (action).
 */
public class ActivateEquityRequest extends BaseRequest {
    private String action;
    private ActivateEquityModel data;

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Sets the data field despite its name; action decides activate or look up.
     */
    public void setActivateEquityMode(ActivateEquityModel data) {
        this.data = data;
    }
}
