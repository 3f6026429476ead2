/*
 * Sends phone state to the car as a JSON payload. setPhoneSignal writes the signal type and
 * strength together, and preRequest sends the object's text.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone state for the car as JSON; the phone signal is sent as "signalType" and
 * "signalStrength".
 */
public class ECP_P2C_JSON_STRING extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_JSON_STRING";
    public static final int CMD = 0x00020280;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_JSON_STRING(Context context) {
        super(context);
    }

    public void setPhoneSignal(int signalType, int signalStrength) {
        // Both keys are put on every call, so a second call replaces both values and the pair
        // stays consistent.
        put("signalType", signalType);
        put("signalStrength", signalStrength);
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
        // Runs at send time, so the latest values are the ones sent.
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
