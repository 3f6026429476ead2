package net.fennora.sytaren.im.protocol.http.response.room;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.protocol.http.response.HttpResponse;

import org.json.JSONObject;

/**
 * Answer of room/join: the room joins the user's list and the user goes online in it, with the
 * join type as the online type.
 */
public class JoinResp extends HttpResponse {
    /**
     * Must be set before the answer comes; 0 otherwise.
     */
    private int joinType;

    public JoinResp(ImStore store) {
        super(store);
    }

    public void setJoinType(int joinType) {
        this.joinType = joinType;
    }

    @Override
    protected void onResult(final IResult result, JSONObject data) {
        IRoom room = IRoom.fromJson(data.optJSONObject("room"), store.getSelfId());
        // On success the store is updated and the user goes online; no callback is dispatched
        // here.
        if (result.isOk() && room != null) {
            store.putRoom(room);
            store.online(room.getId(), joinType);
            return;
        }
        final int type = joinType;
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                // A failure, or an answer without a room, reports a null room with the join type.
                callback.onSelfOnline(result, null, type);
            }
        });
    }
}
