/*
 * Builds the HTTP request that joins a room. The request path embeds the room id, and no JSON body
 * is supplied. The chosen join type is never sent; it is copied onto the JoinResp when the
 * response is filled. A room id must be set before getParams runs, because it is checked there
 * first.
 */
package net.fennora.sytaren.im.protocol.http.request.room;

import android.os.RemoteException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import lombok.SneakyThrows;

import net.fennora.sytaren.im.IReadyImActionCallback;
import net.fennora.sytaren.im.protocol.http.request.HttpRequest;
import net.fennora.sytaren.im.protocol.http.response.HttpResponse;
import net.fennora.sytaren.im.protocol.http.response.room.JoinResp;

import org.json.JSONObject;

public class Join extends HttpRequest {

    /**
     * The JOIN_BY_ constants are the values setJoinType takes. If setJoinType is never called,
     * joinType stays 0, which equals JOIN_BY_DEFAULT.
     */
    public static final int JOIN_BY_DEFAULT = 0;
    public static final int JOIN_BY_HAND = 1;
    public static final int JOIN_BY_INPUT_ROOM_ID = 2;
    public static final int JOIN_BY_SECOND_SCREEN = 3;
    public static final int JOIN_BY_SECOND_SCREEN_VOICE = 4;

    private String roomId;
    private int joinType;

    @Override
    protected void onReady(IReadyImActionCallback readyCallback) throws RemoteException {
        // The callback may be null; in that case the join readiness is simply not signalled.
        if (readyCallback != null) {
            readyCallback.onReadyJoinRoom();
        }
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setJoinType(int joinType) {
        this.joinType = joinType;
    }

    @Override
    protected JSONObject getRequestJson() {
        // No JSON content is provided; the room id travels only in the path built by getParams.
        return null;
    }

    @SneakyThrows
    @Override
    protected String getParams() {
        // An invalid room id is thrown here, and SneakyThrows lets that checked exception escape
        // without a throws clause.
        checkRequestRoomId(roomId);
        // Example: roomId "r42" gives the path "room/join/r42".
        return String.format("room/join/%s", roomId);
    }

    @Override
    protected void fillResponse(HttpResponse response) {
        ((JoinResp) response).setJoinType(joinType);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface JoinType{}
}
