/*
 * Reads a room id from an intent's data URI and asks the dispatcher to join that room.
 */
package net.fennora.sytaren.im.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.protocol.http.request.room.Join;
import net.fennora.sytaren.utils.L;

/**
 * Opens a shared talkie invite ("mideto://...?roomId=100001"): the user joins that room and goes
 * online in it.
 */
public class ShareImRoomUtil {
    /**
     * One shared instance, which keeps no state.
     */
    private static final ShareImRoomUtil INSTANCE = new ShareImRoomUtil();

    public static ShareImRoomUtil getInstance() {
        return INSTANCE;
    }

    public void processInviteFromUri(Activity activity, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        String roomId = uri == null ? null : uri.getQueryParameter("roomId");
        L.d("ShareImRoomUtil", "invite " + uri);
        // A null intent, no data URI or no roomId parameter ends here without a join.
        if (TextUtils.isEmpty(roomId)) return;
        IRoom current = ImDispatcher.get().getCurrentRoom();
        // If the invited room is already the current room, no second join is made.
        if (current != null && roomId.equals(current.getId())) return;
        ImDispatcher.get().joinRoom(roomId, Join.JOIN_BY_DEFAULT);
    }
}
