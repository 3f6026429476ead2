/*
 * Base class for socket.io requests. Subclasses name the event, build the JSON payload and may
 * copy their fields into the response listener. emit checks the connection, then prepares and
 * re-registers the listener for its response event, builds the payload and sends it. Without a
 * ready callback it sends on the calling thread; with one, it runs onReady and then sends on the
 * main thread. A NoEmitException from a subclass stops the send and is only logged.
 */
package net.fennora.sytaren.im.protocol.socket.request.parent;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import io.socket.client.Socket;

import net.fennora.sytaren.im.IReadyImActionCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LogUtil;

import org.json.JSONObject;

public abstract class SocketRequest {
    protected static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    protected static final String TAG = "IM-SocketRequest";

    protected static void LOG(int logLevel, String requestEvent, String format) {
        LogUtil.LOG(logLevel, TAG, requestEvent + ":" + format);
    }

    protected static void LOG(int logLevel, String requestEvent, JSONObject format) {
        LogUtil.LOG(logLevel, TAG, requestEvent + ":" + (format == null ? "{}" : format));
    }

    public static class NoEmitException extends Exception {
        public NoEmitException(String message) {
            super(message);
        }
    }

    protected ISocketRequestAction mAction;

    public SocketRequest(ISocketRequestAction action) {
        this.mAction = action;
    }

    /**
     * Helper for subclasses that throws on an empty value. For example, name "roomId" with value
     * "" in setNotice gives the message "setNotice request params error roomId:".
     */
    protected void checkRequestParams(String name, String value) throws NoEmitException {
        if (TextUtils.isEmpty(value)) {
            throw new NoEmitException(String.format(
                    "%s request params error %s:%s",
                    getRequestEvent(),
                    name,
                    value
            ));
        }
    }

    public void emit(ResponseEmitterListener listener) {
        emit(listener, null);
    }

    public synchronized void emit(final ResponseEmitterListener listener, final IReadyImActionCallback callback) {
        final Socket socket = mAction.getSocket();
        if (socket == null || !socket.connected()) {
            // listener must be non-null here. It is told SOCKET_NO_CONNECT, and nothing is
            // registered or sent.
            listener.onSocketNoConnect(IResult.SOCKET_NO_CONNECT);
            return;
        }
        fillResponse(listener);
        // Removing before adding stops repeated emits with the same listener from registering it
        // twice for its response event.
        socket.off(listener.getResponseEvent(), listener);
        socket.on(listener.getResponseEvent(), listener);
        try {
            final JSONObject json = getRequestJson();
            if (callback == null) {
                emit(null, socket, json);
            } else {
                // With a callback, onReady and the send must run on the main thread. When called
                // off the main thread they are posted to MAIN_HANDLER, so they run after this
                // synchronized method has returned.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    emit(callback, socket, json);
                } else {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            emit(callback, socket, json);
                        }
                    });
                }
            }
        } catch (NoEmitException e) {
            L.e("IM-SocketRequest", e);
            LOG(logLevel(), getRequestEvent(), e.getMessage());
        }
    }

    protected final void emit(
            IReadyImActionCallback callback,
            Socket socket,
            JSONObject json
    ) {
        try {
            // A RemoteException thrown by onReady is logged, and the request is still sent.
            if (callback != null) {
                onReady(callback);
            }
        } catch (RemoteException e) {
            L.e("IM-SocketRequest", e);
        }
        LOG(logLevel(), getRequestEvent(), json);
        if (json == null) {
            socket.emit(getRequestEvent());
        } else {
            socket.emit(getRequestEvent(), json);
        }
    }

    protected void fillResponse(ResponseEmitterListener listener) {
        // do nothing
    }

    protected abstract String getRequestEvent();

    protected abstract JSONObject getRequestJson() throws NoEmitException;

    protected void onReady(IReadyImActionCallback callback) throws RemoteException {
    }

    /**
     * Passed to LogUtil.LOG for each log line of this request; Speaking lowers it to 2.
     */
    protected int logLevel() {
        return 3;
    }
}
