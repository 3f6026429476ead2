/*
 * Adapts a java.net.Socket to AbstractSocket, passing streams, socket options and close straight
 * through and keeping an optional SoTimeout object beside it. Errors from close and getSoTimeout
 * are swallowed, and isSameClientAddress compares the remote host of two wrapped sockets.
 */
package net.fennora.sytaren.sdk_communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.model.SoTimeout;

public class NetSocket extends AbstractSocket {
    private final Socket mRealSocket;
    /**
     * Only stored and handed back by getSoTimeoutObj; the real socket's timeout changes only
     * through setSoTimeout.
     */
    private final SoTimeout soTimeout;
    public NetSocket(Socket socket) {
        this(socket, null);
    }

    public NetSocket(Socket socket, SoTimeout soTimeout) {
        mRealSocket = socket;
        this.soTimeout = soTimeout;
    }


    @Override
    public InputStream getInputStream() throws IOException {
        return mRealSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mRealSocket.getOutputStream();
    }

    @Override
    public String getHostAddress() {
        // Socket.getInetAddress returns null for an unconnected socket, so calling this before
        // connection throws a NullPointerException.
        return mRealSocket.getInetAddress().getHostAddress();
    }

    @Override
    public void close() {
        try {
            mRealSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isClosed() {
        return mRealSocket.isClosed();
    }

    @Override
    public int getSoTimeout() {
        try {
            return mRealSocket.getSoTimeout();
        } catch (IOException e) {
            L.e("NetSocket", e);
        }
        // A failure reads as 0, which for SO_TIMEOUT means no timeout, so callers cannot tell an
        // error from an infinite wait.
        return 0;
    }

    @Override
    public SoTimeout getSoTimeoutObj() {
        return soTimeout;
    }

    @Override
    public Object getSocket() {
        return mRealSocket;
    }

    @Override
    public boolean isSameClientAddress(AbstractSocket otherSocket) {
        Socket client = mRealSocket;
        // A missing or closed own socket counts as a match, so a dead connection never blocks a
        // newcomer.
        if (client == null || client.isClosed()) {
            return true;
        }
        Object socket = otherSocket.getSocket();
        // Only another java.net.Socket can match; any other wrapped object yields false.
        if (socket instanceof Socket) {
            Socket otherSocketInst = (Socket) socket;
            if (!(otherSocketInst.getRemoteSocketAddress() instanceof InetSocketAddress)) {
                return false;
            }

            if (!(mRealSocket.getRemoteSocketAddress() instanceof InetSocketAddress)) {
                return false;
            }

            InetSocketAddress isa = (InetSocketAddress) otherSocketInst.getRemoteSocketAddress();
            InetSocketAddress isa2 = (InetSocketAddress) mRealSocket.getRemoteSocketAddress();
            return isa.getHostString() != null && isa.getHostString().equalsIgnoreCase(isa2.getHostString());
        }
        return false;
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        mRealSocket.setTcpNoDelay(on);
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        mRealSocket.setKeepAlive(on);
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        mRealSocket.setSoTimeout(timeout);
    }
    @Override
    public String toString() {
        return "NetSocket{" + "mRealSocket=" + mRealSocket + '}';
    }
}
