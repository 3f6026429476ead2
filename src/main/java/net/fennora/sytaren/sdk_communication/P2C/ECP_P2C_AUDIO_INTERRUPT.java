/*
 * Outgoing audio-interrupt command: the stream type given to the constructor or to setAudioType is
 * written into the JSON as "type" when preRequest runs, then the JSON is serialized into the
 * request body.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the car to drop an audio stream at once (unlike AUDIO_STOP): JSON "type".
 */
public class ECP_P2C_AUDIO_INTERRUPT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_AUDIO_INTERRUPT";
    public static final int CMD = 0x000200A0;

    /**
     * Read only in preRequest, so the type that counts is the one set when preRequest runs.
     */
    private ECP_AUDIO_TYPE mAudioType;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_AUDIO_INTERRUPT(Context context, ECP_AUDIO_TYPE type) {
        super(context);
        mAudioType = type;
    }

    public void setAudioType(ECP_AUDIO_TYPE type) {
        mAudioType = type;
    }

    protected void put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    @Override
    protected int preRequest() {
        // A null type is sent as 0, which no ECP_AUDIO_TYPE uses; for example ECP_AUDIO_TYPE_MUSIC
        // gives "type":3. Putting the key again replaces the earlier value.
        put("type", mAudioType == null ? 0 : mAudioType.getValue());
        mCmdBaseReq.setByteData(mJson.toString().getBytes());
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        return super.toString() + " " + mJson;
    }
}
