package net.fennora.sytaren.im.protocol.http.response;

import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.utils.L;

import org.json.JSONObject;

/**
 * Answer handler of one IM HTTP request ({"code":0,"data":{...}}). Failures become results too:
 * no network -1002, a broken reply -1004. The answer is handled on the main thread.
 */
public abstract class HttpResponse {
    protected final ImStore store;

    public HttpResponse(ImStore store) {
        this.store = store;
    }

    public void onResp(final IResult result, final JSONObject json) {
        // onResult runs through store.post, not on the thread that delivered the reply.
        store.post(new Runnable() {
            @Override
            public void run() {
                // A missing reply or "data" becomes an empty object, so onResult never gets null
                // data.
                JSONObject data = json == null ? null : json.optJSONObject("data");
                onResult(result, data == null ? new JSONObject() : data);
            }
        });
    }

    public void onRespException(Exception e, String body) {
        L.e("IM-HttpResponse", "body:" + body + " " + e);
        // A reply that could not be read becomes -1004 with the exception's message.
        onResp(new IResult(-1004, e == null ? null : e.getMessage()), null);
    }

    public void onRespNetworkError() {
        // No connection becomes SOCKET_NO_CONNECT (-1002).
        onResp(new IResult(IResult.SOCKET_NO_CONNECT), null);
    }

    protected abstract void onResult(IResult result, JSONObject data);
}
