/*
 * Sends "speaking" socket events that carry a buffer of audio bytes plus an id, a truncated time
 * and, when they differ from the defaults, the frequency and channel count. Callers fill the
 * fields through the setters and then call the no-argument emit. Unlike the base emit, that
 * overload registers no response listener and takes no callback. Its log lines use level 2 instead
 * of the default 3.
 */
package net.fennora.sytaren.im.protocol.socket.request;

import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.fennora.sytaren.im.protocol.socket.request.parent.ISocketRequestAction;
import net.fennora.sytaren.im.protocol.socket.request.parent.SocketRequest;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class Speaking extends SocketRequest {

    private int id;
    private byte[] audio;
    private int channel;
    private int freq;

    public Speaking(ISocketRequestAction action) {
        super(action);
        new SimpleDateFormat("mm:ss:SSS", Locale.getDefault());
    }

    /**
     * Sends on the calling thread. With a null or disconnected socket it returns silently, without
     * the onSocketNoConnect notice the listener-based emit gives. A null audio buffer is logged
     * and nothing is sent.
     */
    public synchronized void emit() {
        final Socket socket = mAction.getSocket();
        if (socket == null || !socket.connected()) {
            return;
        }
        try {
            JSONObject json = getRequestJson();
            LOG(logLevel(), getRequestEvent(), json);
            if (json == null) {
                socket.emit(getRequestEvent());
            } else {
                socket.emit(getRequestEvent(), json);
            }
        } catch (NoEmitException e) {
            L.e("IM-SocketRequest", e);
            LOG(logLevel(), getRequestEvent(), e.getMessage());
        }
    }

    private long time;

    @Override
    protected String getRequestEvent() {
        return "speaking";
    }

    @Override
    protected JSONObject getRequestJson() throws NoEmitException {
        if (audio == null) {
            throw new NoEmitException("audio is null");
        }

        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("audio", audio);
            json.put("id", id);
            // Only the last six decimal digits of the time are sent, e.g. 1712345678 becomes
            // 345678.
            json.put("t", time % 1000000);

            // A frequency of 8000 and any channel count other than 2 are left out of the payload.
            // For example, freq 16000 adds "f":16000, while channel 1 adds nothing.
            if (freq != 8000) {
                json.put("f", freq);
            }
            if (channel == 2) {
                json.put("ch", channel);
            }
        } catch (JSONException e) {
            L.e("IM-SocketRequest", e);
        }
        return json;
    }

    @Override
    protected int logLevel() {
        return 2;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setAudio(byte[] audio) {
        this.audio = audio;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public void setMul(float mul) {
    }

    public void setVolume(long volume) {
    }
}
