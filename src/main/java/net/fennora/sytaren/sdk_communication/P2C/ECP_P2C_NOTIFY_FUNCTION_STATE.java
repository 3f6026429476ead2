/*
 * Reports the state of a function to the car as JSON. setPhoneState writes the state number and
 * the Bluetooth address together, and preRequest sends the object's text as the payload bytes.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of a phone function for the car; the phone (Bluetooth) state is sent as "phoneState" with
 * the phone's Bluetooth address "phoneMac".
 */
public class ECP_P2C_NOTIFY_FUNCTION_STATE extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_NOTIFY_FUNCTION_STATE";
    public static final int CMD = 0x00020260;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_NOTIFY_FUNCTION_STATE(Context context) {
        super(context);
    }

    public void setPhoneState(int state, String phoneMac) {
        // Both keys are replaced on each call. A null phoneMac removes that key, so only
        // "phoneState" is sent.
        put("phoneState", state);
        put("phoneMac", phoneMac);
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
        // Serialized at send time, so the last setPhoneState call before sending wins.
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
