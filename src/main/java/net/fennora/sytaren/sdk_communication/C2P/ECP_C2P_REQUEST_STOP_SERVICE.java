/*
 * Receives the car's stop-service request and forwards it as a no-argument call to the callback,
 * returning 0; the payload's content is not read once it parses as JSON.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car asks the phone to end the link service.
 */
public class ECP_C2P_REQUEST_STOP_SERVICE extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_REQUEST_STOP_SERVICE";
    public static final int CMD = 0x000101F0;

    public ECP_C2P_REQUEST_STOP_SERVICE(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // An empty payload skips parsing; a non-empty one that is not JSON throws, which skips
            // the callback and yields 0x80000001.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            mPxcCallback.onReceiveStopService();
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
