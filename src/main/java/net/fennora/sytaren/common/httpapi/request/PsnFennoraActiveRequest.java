package net.fennora.sytaren.common.httpapi.request;

/**
 * Base of the PSN request bodies: the action the PSN endpoint performs.
 */
public class PsnFennoraActiveRequest extends BaseRequest {
    /**
     * Subclasses add their own data field next to this action name.
     */
    private String action_name;

    public void setAction_name(String action_name) {
        this.action_name = action_name;
    }
}
