/*
 * Sends the "reqSpeak" event and guards it with a five-second timer. Each emit(listener) restarts
 * the timer, clearMessage cancels it, and if it fires a "Request timeout" report is sent for the
 * current room. setType must run before emitting, because it picks the payload and creates the
 * UUID that fillResponse passes, along with type and style, to the ReqSpeakResp listener. The
 * callback variant registers the listener and then does the actual send on the main thread.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.socket.client.Socket;

import java.util.UUID;

import net.fennora.sytaren.im.IReadyImActionCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.dao.ReqSpeakErrorReport;
import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.im.protocol.socket.response.ReqSpeakResp;
import net.fennora.sytaren.im.protocol.socket.response.parent.ResponseEmitterListener;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqSpeak extends SocketRequest {

    private static final int MAIN_MESSAGE_SPEAK_TIMEOUT = 1;
    private UUID uuid;

    private int type;

    private Handler handler = new ReqSpeakHandler(this);

    private int style;

    public ReqSpeak(ISocketRequestAction hostAction) {
        super(hostAction);
    }

    @Override
    public void emit(ResponseEmitterListener listener) {
        super.emit(listener);
        // Dropping all pending messages first leaves only the latest emit's timer live; emits at 0
        // s and 3 s give a single timeout at 8 s, not two.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(MAIN_MESSAGE_SPEAK_TIMEOUT, 5000);
    }

    public void clearMessage() {
        // Cancels the pending timeout; without this call the report fires 5000 ms after the last
        // emit(listener).
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected String getRequestEvent() {
        return "reqSpeak";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        // Only type 1 gets a body, holding a fixed fromDevice field; any other type returns null.
        if (type != 1) {
            return null;
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("fromDevice", "ylfk");
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return obj;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setType(int type) {
        this.type = type;
        // Each setType call makes a fresh random UUID, so two emits after one setType share the
        // same id.
        uuid = UUID.randomUUID();

        long currentTime = System.currentTimeMillis();

    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public synchronized void emit(final ResponseEmitterListener listener, final IReadyImActionCallback callback) {
        final Socket socket = mAction.getSocket();
        if (null == socket || !socket.connected()) {
            // A missing or disconnected socket is reported to the listener with SOCKET_NO_CONNECT
            // before returning.
            listener.onSocketNoConnect(IResult.SOCKET_NO_CONNECT);
            return;
        }
        fillResponse(listener);
        // off without a listener argument removes every listener for the response event, so only
        // this listener remains registered.
        socket.off(listener.getResponseEvent());
        socket.on(listener.getResponseEvent(), listener);
        try {
            final JSONObject json = getRequestJson();

            // Without a callback the send runs on the current thread. With one, it moves to the
            // main thread: it runs directly if already there, otherwise it is posted to
            // MAIN_HANDLER.
            if (null == callback) {
                emit(null, socket, json);
            } else {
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

    @Override
    protected void fillResponse(ResponseEmitterListener listener) {
        ReqSpeakResp resp = (ReqSpeakResp) listener;
        resp.setUuid(uuid);
        resp.setType(type);
        resp.setStyle(style);
    }

    static class ReqSpeakHandler extends WeakReferenceHandler<ReqSpeak> {

        public ReqSpeakHandler(ReqSpeak instance) {
            super(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReqSpeak instance = mWeakReferenceInstance.get();
            // Only the timeout message triggers a report, and only while the weak reference still
            // yields the request.
            if (null != instance && msg.what == MAIN_MESSAGE_SPEAK_TIMEOUT) {

                Context context = instance.mAction.getContext();

                ReqSpeakErrorReport.get().report2Server(context, "Request timeout", instance.mAction.getCurrentRoomId());
            }
        }
    }

}
