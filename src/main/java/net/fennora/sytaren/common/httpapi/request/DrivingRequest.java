package net.fennora.sytaren.common.httpapi.request;

/**
 * Asks for the apps allowed while driving.
 */
public class DrivingRequest extends BaseRequest {
    private String action_name;

    /**
     * The setter is camelCase but stores into action_name.
     */
    public void setActionName(String actionName) {
        this.action_name = actionName;
    }
}
