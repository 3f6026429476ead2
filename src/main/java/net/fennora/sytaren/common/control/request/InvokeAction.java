/*
 * Builds the invoke-action request, adding the action's JSON under "action".
 */
package net.fennora.sytaren.common.control.request;

import net.fennora.sytaren.common.control.bean.Action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the car to carry out one action.
 */
public class InvokeAction extends ControlRequest {
    private Action action;

    public InvokeAction(String requestId) {
        super(requestId, "invoke-action");
    }

    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    protected void fill(JSONObject json) throws JSONException {
        // With no action set, or when its JSON fails to build, the request goes out without an
        // "action" key.
        if (action != null) {
            json.put("action", action.toJSONObject());
        }
    }
}
