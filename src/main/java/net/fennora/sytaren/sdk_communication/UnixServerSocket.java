/*
 * Wraps a LocalServerSocket for the AbstractServerSocket contract. accept blocks and wraps each
 * client in a UnixSocket. On an accept failure it logs and returns null instead of throwing. close
 * sets its own flag, which is what isClosed reports.
 */
package net.fennora.sytaren.sdk_communication;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;

import net.fennora.sytaren.utils.L;

/**
 * AbstractServerSocket over an Android LocalServerSocket (the VM's filesystem socket).
 */
public class UnixServerSocket extends AbstractServerSocket {
    private final LocalServerSocket mServerSocket;
    private volatile boolean mClosed;

    public UnixServerSocket(LocalServerSocket serverSocket) {
        mServerSocket = serverSocket;
    }

    @Override
    public AbstractSocket accept() {
        try {
            LocalSocket socket = mServerSocket.accept();
            // Callers must handle null, both here and on the failure path below.
            return socket == null ? null : new UnixSocket(socket);
        } catch (IOException e) {
            L.e("UnixServerSocket", e);
        }
        return null;
    }

    @Override
    public boolean isClosed() {
        return mClosed;
    }

    @Override
    public void close() {
        // The flag is set before the close attempt, so isClosed reports true even if close throws.
        mClosed = true;
        try {
            mServerSocket.close();
        } catch (IOException e) {
            L.e("UnixServerSocket", e);
        }
    }

    @Override
    public String toString() {
        return "{" + "mServerSocket=" + mServerSocket + '}';
    }
}
