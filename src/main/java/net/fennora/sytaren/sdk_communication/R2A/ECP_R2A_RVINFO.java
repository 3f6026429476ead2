/*
 * Passes the rear-view unit's reported picture size to onReceiveRvInfo.
 */
package net.fennora.sytaren.sdk_communication.R2A;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The size of the rear-view unit's picture: JSON "width" and "height".
 */
public class ECP_R2A_RVINFO extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_R2A_RVINFO";
    public static final int CMD = 0x00030120;

    public ECP_R2A_RVINFO(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // An empty payload parses as an empty object, which gives both dimensions as 0.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // A payload {"width":1280} reports 1280 × 0, because a missing key becomes 0. On
            // success, the reply is command 0x00030121.
            mPxcCallback.onReceiveRvInfo(json.optInt("width"), json.optInt("height"));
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
