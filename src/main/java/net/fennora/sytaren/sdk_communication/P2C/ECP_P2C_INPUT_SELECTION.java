/*
 * Sends a JSON object with "start" and "stop" integers, built in preRequest from the values held
 * at send time. Both setters clamp negatives to zero, so the payload never carries a negative
 * value.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_P2C_INPUT_SELECTION extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_INPUT_SELECTION";
    public static final int CMD = 0x70000030;
    private ECP_AUDIO_TYPE mAudioType;

    public ECP_P2C_INPUT_SELECTION(Context context) {
        super(context);
    }

    public void setAudioType(ECP_AUDIO_TYPE type) {
        mAudioType = type;
    }

    public ECP_AUDIO_TYPE getAudioType() {
        return mAudioType;
    }

    private int mStart;

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        // Negative input becomes 0, e.g. setStart(-3) leaves mStart at 0; a field never set also
        // stays 0.
        if (start >= 0)
            this.mStart = start;
        else
            this.mStart = 0;
    }

    private int mStop;

    public int getStop() {
        return mStop;
    }

    /**
     * Same clamp as setStart, applied to the stop value.
     */
    public void setmStop(int stop) {
        if (stop >= 0)
            this.mStop = stop;
        else
            this.mStop = 0;
    }

    @Override
    protected int preRequest() {
        JSONObject object = new JSONObject();
        try {
            // Both fields are read only here, so the setters must be called before the command is
            // sent.
            object.put("start", this.mStart);
            object.put("stop", this.mStop);
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        L.d(TAG, "send:" + object);
        mCmdBaseReq.setByteData(object.toString().getBytes());
        return 0;
    }

    @Override
    public int getCMD() {
        return ECP_P2C_INPUT_SELECTION.CMD;
    }
}
