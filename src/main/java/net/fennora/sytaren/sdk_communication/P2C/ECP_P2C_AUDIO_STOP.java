/*
 * Ends one audio stream on the car. preRequest writes the type set here, TTS unless changed, as
 * JSON "type", and the JSON bytes become the request payload.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the car that an audio stream ends after what was sent: JSON "type".
 */
public class ECP_P2C_AUDIO_STOP extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_AUDIO_STOP";
    public static final int CMD = 0x00020090;

    private ECP_AUDIO_TYPE mAudioType = ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_AUDIO_STOP(Context context) {
        super(context);
    }

    public void setAudioType(ECP_AUDIO_TYPE type) {
        mAudioType = type;
    }

    public ECP_AUDIO_TYPE getAudioType() {
        return mAudioType;
    }

    /**
     * A JSONException from put is only logged, so the payload then lacks the key or keeps its old
     * value.
     */
    protected void put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    @Override
    protected int preRequest() {
        // put replaces the key, so preparing the same command twice still sends a single "type".
        put("type", mAudioType.getValue());
        // getBytes uses the platform charset, which is UTF-8 on Android.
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
