package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car asks for the phone's position; the reply carries the map the callback gives (for
 * example "lat", "lng", "speed", "bearing"), or an empty object when there is no fix.
 */
public class ECP_C2P_QUERY_GPS extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_QUERY_GPS";
    public static final int CMD = 0x00010090;

    public ECP_C2P_QUERY_GPS(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // The request is parsed only to reject a payload that is not JSON. Its content never
            // shapes the reply.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            java.util.Map<String, Object> gps = mPxcCallback.onReceiveQueryGps();
            JSONObject reply = new JSONObject();
            // A null map gives the same "{}" reply as an empty one.
            if (gps != null) {
                for (java.util.Map.Entry<String, Object> entry : gps.entrySet()) {
                    // A null value leaves its key out of the reply. A NaN or infinite number makes
                    // put throw, which turns the whole answer into the error return with no reply
                    // data.
                    reply.put(entry.getKey(), entry.getValue());
                }
            }
            mCmdResp.setByteData(reply.toString().getBytes());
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
