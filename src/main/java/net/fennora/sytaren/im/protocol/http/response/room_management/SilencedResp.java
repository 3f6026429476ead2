/*
 * The setters must be called before the request, since onResult reads these fields. onResult runs
 * on the main thread through HttpResponse.onResp. On success it updates the cached member's
 * silenced flag, and in every case it dispatches either the silenced or the cancel callback.
 */
package net.fennora.sytaren.im.protocol.http.response.room_management;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.protocol.http.response.HttpResponse;

import org.json.JSONObject;

/**
 * Answer of roomManagement/silenced: "add" silences the member for the given minutes, "remove"
 * lets the member speak again.
 */
public class SilencedResp extends HttpResponse {
    private String roomId;
    private String actions;
    private String userId;
    private float time;

    public SilencedResp(ImStore store) {
        super(store);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTime(float time) {
        this.time = time;
    }

    @Override
    protected void onResult(final IResult result, JSONObject data) {
        // Any action other than exactly "add", including null, is handled as a removal.
        final boolean add = "add".equals(actions);
        IRoom room = store.findRoom(roomId);
        IUser user = room == null ? null : room.findMember(userId);
        // The cached flag changes only when the result is ok and both the room and the member are
        // in the store; the callback goes out either way.
        if (result.isOk() && user != null) user.setSilenced(add);
        // The fields are copied into finals so the dispatched call keeps the values read here.
        final String rid = roomId;
        final String uid = userId;
        // The minutes are passed back unchanged to either callback.
        final float minutes = time;
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                if (add) callback.onSilencedResp(result, rid, uid, minutes);
                else callback.onCancelSilencedResp(result, rid, uid, minutes);
            }
        });
    }
}
