/*
 * Builds the start-microphone-recording request as a shared singleton. setDefault stores the audio
 * format in volatile fields, and preRequest writes those three values into one reused JSONObject
 * and sets its UTF-8 text as the payload. onResponse reads the car's channel counts back into
 * fields that the getters expose. Because the instance and its JSON are shared, the values sent
 * are whatever setDefault last stored before preRequest runs.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the car to record with its microphone and send the audio (ECP_C2P_MICRECORD_DATA): JSON
 * "sampleRate", "channel", "encoding"; the car's reply may give its "mic_number" and "ref_number"
 * (microphone and echo-reference channels).
 */
public class ECP_P2C_START_CAR_MICRECORD extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_START_CAR_MICRECORD";
    public static final int CMD = 0x000200C0;

    /**
     * These apply until setDefault replaces them: 16000 Hz sampling, and the channel and encoding
     * values are sent as given.
     */
    private volatile int mSampleRate = 16000;
    private volatile int mChannel = 4;
    private volatile int mEncoding = 2;
    /**
     * Kept across replies, so a reply without the key leaves the last value in place.
     */
    private volatile int mMicNumber = 1;
    private volatile int mRefNumber = 0;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_START_CAR_MICRECORD(Context context) {
        super(context);
    }

    private static volatile ECP_P2C_START_CAR_MICRECORD sInstance;

    public static ECP_P2C_START_CAR_MICRECORD getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ECP_P2C_START_CAR_MICRECORD.class) {
                if (sInstance == null) {
                    sInstance = new ECP_P2C_START_CAR_MICRECORD(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public void setDefault(int sampleRate, int channel, int encoding) {
        mSampleRate = sampleRate;
        mChannel = channel;
        mEncoding = encoding;
    }

    public int getDefaultSampleRate() {
        return mSampleRate;
    }

    public int getDefaultChannel() {
        return mChannel;
    }

    public int getMic_number() {
        return mMicNumber;
    }

    public int getRef_number() {
        return mRefNumber;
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
        put("sampleRate", mSampleRate);
        put("channel", mChannel);
        put("encoding", mEncoding);
        mCmdBaseReq.setByteData(mJson.toString().getBytes());
        return 0;
    }

    @Override
    public int onResponse() {
        if (mCmdResp.getByteDataLength() > 0 && mCmdResp.getByteData() != null) {
            try {
                JSONObject reply = new JSONObject(new String(mCmdResp.getByteData(), 0, mCmdResp.getByteDataLength()));
                // optInt falls back to the current value when the key is missing or not a number:
                // a reply of {"mic_number":2} gives 2 and leaves ref_number as it was.
                mMicNumber = reply.optInt("mic_number", mMicNumber);
                mRefNumber = reply.optInt("ref_number", mRefNumber);
            } catch (JSONException e) {
                // A malformed reply is only logged; the fields keep their values and the base
                // onResponse still runs.
                L.e(TAG, e);
            }
        }
        return super.onResponse();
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
