/*
 * Sends the bring-to-front request with the text of its own JSONObject as payload; a fresh
 * instance sends {}.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the car to bring the phone app's picture to its front.
 */
public class ECP_P2C_SWITCH_FRONT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_SWITCH_FRONT";
    public static final int CMD = 0x00020040;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_SWITCH_FRONT(Context context) {
        super(context);
    }

    protected void put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            // Logging instead of throwing means a bad key or value is dropped and the request
            // still goes out.
            L.e(TAG, e);
        }
    }

    @Override
    protected int preRequest() {
        mCmdBaseReq.setByteData(mJson.toString().getBytes());
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        // The JSON is appended so a logged command shows its payload.
        return super.toString() + " " + mJson;
    }
}
