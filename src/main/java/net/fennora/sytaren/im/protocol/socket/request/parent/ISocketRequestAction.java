package net.fennora.sytaren.im.protocol.socket.request.parent;

import android.content.Context;

import io.socket.client.Socket;

/**
 * The owner of the IM socket, as the socket requests see it.
 */
public interface ISocketRequestAction {
    /** The connected socket, or null before the connection. */
    Socket getSocket();

    /**
     * The context the socket requests are given.
     */
    Context getContext();

    /** Id of the room the user is online in, or "" when none. */
    String getCurrentRoomId();
}
