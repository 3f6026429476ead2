package net.fennora.sytaren.ec.protocol;

/**
 * The custom protocol between the host app and the car: send a request, answer the car, and get
 * the car's messages.
 */
public interface ICustomProtocolManager {
    /**
     * callback may be null when no answer is needed.
     */
    boolean sendCustomData(int subCmd, byte[] data, long timeoutMs, CustomProtocolCallback callback);

    /**
     * subCmd is the request's own sub-command; the reply goes out as subCmd + 1.
     */
    boolean replyCustomData(int subCmd, byte[] data, int index);

    void setCustomProtocolReceiver(CustomProtocolReceiver receiver);

    interface CustomProtocolCallback {
        void onResponse(int subCmd, byte[] data);

        void onError(int code, String msg);
    }

    interface CustomProtocolReceiver {
        void onReceive(int subCmd, byte[] data);
    }
}
