/*
 * On success, writes the notice text given with the request into the store's copy of the room,
 * with a time. It then passes the result, room id, text and type to the callbacks.
 */
package net.fennora.sytaren.im.protocol.socket.response;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;

import org.json.JSONObject;

/**
 * Reply to "setNotice": on success the room keeps the new notice.
 */
public class SetNoticeResp extends ResponseEmitterListener {
    private String roomId;
    private String content;
    private int type;

    public SetNoticeResp(ImStore store) {
        super(store, "setNoticeResp");
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onResponse(final IResult result, JSONObject json) {
        IRoom room = store.findRoom(roomId);
        // The time comes from the reply's "time" field, or from the local clock when that field is
        // absent. A locally answered no-connection reply has empty JSON, so it takes the local
        // clock. The base class never passes null JSON.
        if (result.isOk() && room != null) room.setNotice(content, json.optLong("time", System.currentTimeMillis()));
        final String rid = roomId;
        final String text = content;
        final int kind = type;
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onSetNoticeResp(result, rid, text, kind);
            }
        });
    }
}
