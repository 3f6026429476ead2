/*
 * Answers the car's time query: the request payload is only checked to be JSON, and the reply
 * written into the command response holds the phone's current clock and default time zone.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car asks for the phone's time; the reply carries "time" (ms since 1970, UTC) and "timeZone".
 */
public class ECP_C2P_QUERY_TIME extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_QUERY_TIME";
    public static final int CMD = 0x000100A0;

    public ECP_C2P_QUERY_TIME(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // A non-empty payload that is not JSON throws here, so no reply data is set and
            // 0x80000001 is returned.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            JSONObject reply = new JSONObject();
            reply.put("time", System.currentTimeMillis());
            // getID yields the zone's id string, not a numeric offset in milliseconds.
            reply.put("timeZone", java.util.TimeZone.getDefault().getID());
            // getBytes encodes with the platform's default charset.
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
