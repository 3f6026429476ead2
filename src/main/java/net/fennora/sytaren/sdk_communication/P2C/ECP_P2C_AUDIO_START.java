/*
 * Announces the start of an audio stream to the car as a JSON payload that describes its format.
 * The setters fill the fields, and preRequest writes all of them into the JSON object and hands
 * its bytes to the base request. For music, preRequest also stores the instance in a static field
 * that getLastMusicStartConfig returns.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the car that an audio stream starts: JSON "type" (ECP_AUDIO_TYPE), "sampleRate",
 * "channel", "format" and "bufferSize". The last music start is kept, so it can be sent again when
 * the music returns to the car.
 */
public class ECP_P2C_AUDIO_START extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_AUDIO_START";
    public static final int CMD = 0x00020080;

    /**
     * Volatile so that a start prepared on one thread is seen by another thread that reads it. It
     * stays null until a music start has gone through preRequest.
     */
    private static volatile ECP_P2C_AUDIO_START sLastMusicStart;
    /**
     * These defaults apply when a setter is not called: TTS type, 16000 Hz, channel 4, format 2
     * and buffer size 0.
     */
    private ECP_AUDIO_TYPE mAudioType = ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS;
    private int mSampleRate = 16000;
    private int mChannelCnt = 4;
    private int mAudioFormat = 2;
    private int mBufferSize;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_AUDIO_START(Context context) {
        super(context);
    }

    public static ECP_P2C_AUDIO_START getLastMusicStartConfig() {
        return sLastMusicStart;
    }

    public void setAudioType(ECP_AUDIO_TYPE type) {
        mAudioType = type;
    }

    public void setSampleRateInHz(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setChannelCnt(int channelCnt) {
        mChannelCnt = channelCnt;
    }

    public void setAudioFormat(int audioFormat) {
        mAudioFormat = audioFormat;
    }

    public void setBufferSize(int bufferSize) {
        mBufferSize = bufferSize;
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
        put("type", mAudioType.getValue());
        put("sampleRate", mSampleRate);
        put("channel", mChannelCnt);
        put("format", mAudioFormat);
        put("bufferSize", mBufferSize);
        if (mAudioType == ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC) {
            // Recorded in preRequest rather than in setAudioType, so only a music start that was
            // actually prepared is kept, and each later one replaces it.
            sLastMusicStart = this;
        }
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
