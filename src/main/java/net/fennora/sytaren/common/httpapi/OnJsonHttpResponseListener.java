package net.fennora.sytaren.common.httpapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener for calls whose answer is read as plain JSON: a success hands over the answer's
 * "context" (or the whole body when it has none) as a JSONObject, a failure an Error.
 */
public abstract class OnJsonHttpResponseListener implements HttpApiBase.JsonHttpResponseListener<Object> {

    public abstract void onResponse(JSONObject response);

    public abstract void onError(Error error);

    @Override
    public void onSuccess(Object jsonObj, String rawString) {
        try {
            onResponse(rawString == null || rawString.isEmpty() ? new JSONObject() : new JSONObject(rawString));
        } catch (JSONException e) {
            onError(new Error(rawString, e));
        }
    }

    @Override
    public void onFailure(Throwable e, String rawString) {
        onError(new Error(rawString, e));
    }
}
