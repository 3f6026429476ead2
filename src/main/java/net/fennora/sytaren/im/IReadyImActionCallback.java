package net.fennora.sytaren.im;

import android.os.RemoteException;

/**
 * Told on the main thread just before an IM request that a screen waits for goes out, so the
 * screen can show its "joining"/"creating" state.
 */
public interface IReadyImActionCallback {
    /**
     * Comes before a join request is sent, so the screen can show its joining state.
     */
    void onReadyJoinRoom() throws RemoteException;

    /**
     * Comes before a create request is sent.
     */
    void onReadyCreateRoom() throws RemoteException;
}
