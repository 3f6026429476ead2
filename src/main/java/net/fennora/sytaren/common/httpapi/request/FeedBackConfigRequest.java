/*
 * Body asking for the feedback choices; only action_name is sent, naming the operation.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Asks for the feedback categories.
 */
public class FeedBackConfigRequest extends BaseRequest {
    private String action_name;

    public void setAction_name(String action_name) {
        this.action_name = action_name;
    }
}
