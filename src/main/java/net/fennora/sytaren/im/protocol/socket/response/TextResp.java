/*
 * Marks the outgoing message held by this listener with the reply's outcome and server time, then
 * reports it to the callbacks. Picture messages go to their own callback.
 */
package net.fennora.sytaren.im.protocol.socket.response;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;

import org.json.JSONObject;

/**
 * Reply to "text": the sent message is marked sent (2) or failed (0).
 */
public class TextResp extends ResponseEmitterListener {
    private ITalkieMessage message;

    public TextResp(ImStore store) {
        super(store, "textResp");
    }

    public void setMessage(ITalkieMessage message) {
        this.message = message;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        final ITalkieMessage sent = message;
        // With no message set there is nothing to mark; the text callback is still called, with
        // null.
        if (sent != null) {
            sent.setProgress(result.isOk() ? 2 : 0);
            // Keeps the message's own timestamp when the reply has no "time", as in a
            // no-connection reply.
            sent.setTimestamp(json.optLong("time", sent.getTimestamp()));
        }
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                // A null message never matches the picture type, so it goes to onTextResp.
                if (sent != null && sent.getType() == ITalkieMessage.TYPE_PICTURE) callback.onPicResp(result, sent);
                else callback.onTextResp(result, sent);
            }
        });
    }
}
