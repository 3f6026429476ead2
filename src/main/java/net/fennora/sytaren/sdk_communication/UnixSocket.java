/*
 * Wraps an Android LocalSocket in the AbstractSocket interface. Streams and read timeouts are
 * delegated to the wrapped socket. The TCP options are no-ops, isClosed always reports false, and
 * the host address is empty. Two sockets count as the same client by comparing the peer process
 * ids of their LocalSockets.
 */
package net.fennora.sytaren.sdk_communication;

import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import net.fennora.sytaren.utils.L;

public class UnixSocket extends AbstractSocket {

    private final LocalSocket mLocalSocket;

    public UnixSocket(LocalSocket localSocket) {
        this.mLocalSocket = localSocket;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mLocalSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mLocalSocket.getOutputStream();
    }

    @Override
    public void close() {

        try {
            // IO errors while closing are printed and swallowed, so callers never see a close
            // failure.
            mLocalSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Both TCP options accept any value and do nothing, since a local socket is not reached over
     * TCP.
     */
    @Override
    public void setKeepAlive(boolean on) throws SocketException {

    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {

    }

    @Override
    public boolean isClosed() {
        // Reports false whatever the state of the wrapped socket.
        return false;
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        try {
            // A failure to set the timeout is printed and ignored, leaving the previous timeout in
            // place.
            mLocalSocket.setSoTimeout(timeout);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getSoTimeout() {
        // If reading the timeout fails, 0 is returned after logging.
        int timeout = 0;
        try {
            timeout = mLocalSocket.getSoTimeout();
        } catch (IOException e) {
            L.e("UnixSocket",e);
        }
        return timeout;
    }

    @Override
    public Object getSocket() {
        return mLocalSocket;
    }

    @Override
    public String toString() {
        return "UnixSocket{" +
                "mLocalSocket=" + mLocalSocket +
                '}';
    }

    @Override
    public boolean isSameClientAddress(AbstractSocket socket) {
        // A null or closed peer is treated as the same client and returns true.
        if(socket == null || socket.isClosed()) return true;
        if(socket.getSocket() instanceof LocalSocket) {
            LocalSocket abstractUnixSocket = (LocalSocket) socket.getSocket();
            // Matches by the peer process id of both LocalSockets. The peer is only compared
            // when it also wraps a LocalSocket; any other socket type is not a match.
            try {
                return this.mLocalSocket.getPeerCredentials().getPid() == abstractUnixSocket.getPeerCredentials().getPid();
            } catch (IOException e) {
                L.e("UnixSocket", e);
                return false;
            }
        }
        return false;
    }

    @Override
    public String getHostAddress() {
        // Local sockets have no network address, so an empty string is returned.
        return "";
    }
}
