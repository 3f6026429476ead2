/*
 * Receives the car's command to stop voice recognition and forwards it to the callback with no
 * arguments, returning 0 once the callback returns.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car asks the phone to stop voice recognition.
 */
public class ECP_C2P_STOP_VR extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_STOP_VR";
    public static final int CMD = 0x00010080;

    public ECP_C2P_STOP_VR(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // An empty payload is accepted as an empty object; a non-empty payload that is not
            // JSON throws, so onReceiveStopVR is never reached for it.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            mPxcCallback.onReceiveStopVR();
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
