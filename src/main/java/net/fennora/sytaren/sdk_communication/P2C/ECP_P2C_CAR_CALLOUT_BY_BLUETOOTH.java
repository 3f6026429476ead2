/*
 * Builds a dial request for the car. setNumber and setName each write a JSON key, and preRequest
 * sends the object's text as the payload, so only the keys that were set appear.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the car to dial a number over its Bluetooth phone: JSON "number" and "name".
 */
public class ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH";
    public static final int CMD = 0x000201E0;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH(Context context) {
        super(context);
    }

    public void setNumber(String value) {
        // org.json removes the key when the value is null, so a null number leaves it out of the
        // payload.
        put("number", value);
    }

    public void setName(String value) {
        // A later call replaces the earlier name in the same way.
        put("name", value);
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
