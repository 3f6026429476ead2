/*
 * Passes a touch from the rear-view unit's screen, as five shorts, to onReceiveRvScreenTouch.
 */
package net.fennora.sytaren.sdk_communication.R2A;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A touch on the rear-view unit's screen: JSON "action", "x", "y", "pointerId", "pressure".
 */
public class ECP_R2A_SCREEN_TOUCH extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_R2A_SCREEN_TOUCH";
    public static final int CMD = 0x00030150;

    public ECP_R2A_SCREEN_TOUCH(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // An empty payload becomes an empty object, so every field is 0.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // Each int is narrowed to short, and values outside -32768..32767 wrap: an x of 40000
            // arrives as -25536. Missing keys give 0. On success, the reply is command 0x00030151.
            mPxcCallback.onReceiveRvScreenTouch((short) json.optInt("action"), (short) json.optInt("x"), (short) json.optInt("y"),
                    (short) json.optInt("pointerId"), (short) json.optInt("pressure"));
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
