/*
 * Reports the car's hardware authorisation result through mPxcCallback.onActivateResultCode, the
 * same callback that an activation result uses.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of the car's hardware authorisation: JSON "status" ("1" = authorised), reported
 * like an activation result.
 */
public class ECP_C2P_HARDWARE_AUTH_STATE extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_HARDWARE_AUTH_STATE";
    public static final int CMD = 0x00010230;

    public ECP_C2P_HARDWARE_AUTH_STATE(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // optString turns a numeric status into text, so {"status":1} and {"status":"1"} both
            // pass "1". A missing status passes "".
            mPxcCallback.onActivateResultCode(json.optString("status"));
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            // On a payload that does not parse, no result is reported, and 0x80000001 is returned.
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
