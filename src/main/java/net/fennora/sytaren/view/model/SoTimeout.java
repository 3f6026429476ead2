package net.fennora.sytaren.view.model;

import androidx.annotation.NonNull;

/**
 * Socket read timeout, in milliseconds, given to the listening sockets: soTimeout for the sockets
 * they accept, connectTimeout for connecting (0 = none).
 */
public class SoTimeout {
    public final int soTimeout;
    public final int connectTimeout;

    /**
     * Both values are stored as given, without range checks.
     */
    public SoTimeout(int soTimeout, int connectTimeout) {
        this.soTimeout = soTimeout;
        this.connectTimeout = connectTimeout;
    }

    @NonNull
    @Override
    public String toString() {
        return "SoTimeout{soTimeout=" + soTimeout + ", connectTimeout=" + connectTimeout + "}";
    }
}
