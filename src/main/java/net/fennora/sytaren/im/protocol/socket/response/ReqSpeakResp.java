package net.fennora.sytaren.im.protocol.socket.response;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import java.util.UUID;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;

import org.json.JSONObject;

/**
 * Reply to "reqSpeak": code 0 gives the user the microphone, which then records and streams until stopSpeak.
 */
public class ReqSpeakResp extends ResponseEmitterListener {
    private UUID uuid;
    private int type;
    private int style;

    public ReqSpeakResp(ImStore store) {
        super(store, "reqSpeakResp");
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** 1: the owner's priority request. */
    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        // The store learns whether the microphone was granted before any callback runs.
        store.onReqSpeakReplied(result.isOk());
        final int way = type;
        // the seconds the microphone is granted for (the popups count them down)
        final int seconds = json == null ? 0 : json.optInt("duration");
        // With the owner's priority request, the owner callback runs before the plain one.
        final boolean owner = style == 1;
        // Room and speaker are read when the reply comes, not when the request was sent.
        final String roomId = store.getCurrentRoomId();
        final String speaker = store.getSelfId();
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                if (owner) callback.onReqOwnerSpeakResp(result, result.errCode);
                // seconds is 0 when the reply has no duration.
                callback.onReqSpeakResp(result, seconds, result.isOk(), roomId, speaker, 0, way, 0);
            }
        });
    }
}
