/*
 * Turns the rear-view unit's mirror-stop command into onReceiveRvMirrorStop.
 */
package net.fennora.sytaren.sdk_communication.R2A;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rear-view unit stops showing the phone.
 */
public class ECP_R2A_MIRROR_STOP extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_R2A_MIRROR_STOP";
    public static final int CMD = 0x00030140;

    public ECP_R2A_MIRROR_STOP(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // The parsed object is not read. Its only effect is that a malformed payload returns
            // 0x80000001 before the stop is reported.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // On success, handleCmd replies with command 0x00030141.
            mPxcCallback.onReceiveRvMirrorStop();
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
