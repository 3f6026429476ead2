/*
 * Adapts a java.net.ServerSocket to AbstractServerSocket, wrapping each accepted connection in a
 * NetSocket that carries this object's optional SoTimeout; IO errors from accept and close are
 * logged instead of thrown.
 */
package net.fennora.sytaren.sdk_communication;

import java.io.IOException;
import java.net.ServerSocket;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.model.SoTimeout;

public class NetServerSocket extends AbstractServerSocket {
    private final ServerSocket mServerSocket;

    /**
     * Null when built with the one-argument constructor; passed unchanged to every NetSocket that
     * accept creates.
     */
    private final SoTimeout soTimeout;

    public NetServerSocket(ServerSocket serverSocket) {
        this(serverSocket, null);
    }

    public NetServerSocket(ServerSocket serverSocket, SoTimeout soTimeOut) {
        mServerSocket = serverSocket;
        soTimeout = soTimeOut;
    }

    @Override
    public boolean isClosed() {
        return mServerSocket.isClosed();
    }

    @Override
    public AbstractSocket accept() {
        try {
            return new NetSocket(mServerSocket.accept(), soTimeout);
        } catch (IOException e) {
            L.e("NetServerSocket", e);
        }
        // Reached when accept throws, which includes the server socket being closed while waiting,
        // so callers must check for null.
        return null;
    }


    @Override
    public void close() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            L.e("NetServerSocket", e);
        }
    }

    @Override
    public String toString() {
        return "{" + "mServerSocket=" + mServerSocket + '}';
    }

}
