package net.fennora.sytaren.sdk_communication;

/**
 * A listening socket (TCP or Unix-domain) that hands out AbstractSocket clients.
 */
public abstract class AbstractServerSocket {

    /**
     * Blocks until a client connects; returns null when the socket was closed or failed.
     */
    public abstract AbstractSocket accept();

    public abstract boolean isClosed();

    /**
     * After close, accept returns null instead of a client.
     */
    public abstract void close();
}
