package net.fennora.sytaren.im.protocol.socket.response.parent;

import io.socket.emitter.Emitter;

import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.utils.LogUtil;

import org.json.JSONObject;

/**
 * Listener of one reply event of the IM server ({"code":0,...}). The reply is handled on the main
 * thread, where the store's state and the screens' callbacks live.
 */
public abstract class ResponseEmitterListener implements Emitter.Listener {
    protected final ImStore store;
    private final String responseEvent;

    public ResponseEmitterListener(ImStore store, String responseEvent) {
        this.store = store;
        this.responseEvent = responseEvent;
    }

    public String getResponseEvent() {
        return responseEvent;
    }

    @Override
    public void call(Object... args) {
        // A call with no JSON object argument is handled as an empty reply, so it gives code -1
        // below instead of throwing.
        final JSONObject json = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
        LogUtil.LOG(3, "IM-SocketResponse", responseEvent + ":" + json);
        // -1 stands for a missing code; msg is null when the reply has none.
        final IResult result = new IResult(json.optInt("code", -1), json.optString("msg", null));
        // Parsing and logging happen on the calling thread; only onResponse is posted.
        store.post(new Runnable() {
            @Override
            public void run() {
                onResponse(result, json);
            }
        });
    }

    /** The request could not go out; the reply is answered locally with that code. */
    public void onSocketNoConnect(final int code) {
        store.post(new Runnable() {
            @Override
            public void run() {
                // The empty JSON makes subclasses fall back to their defaults, such as the local
                // clock or the existing timestamp.
                onResponse(new IResult(code), new JSONObject());
            }
        });
    }

    /**
     * result and json are never null here.
     */
    protected abstract void onResponse(IResult result, JSONObject json);
}
