package net.fennora.sytaren.sdk_communication.PXC;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A heartbeat of the peer on its control connection; the empty reply keeps the link alive.
 */
public class ECP_RECEIVE_HEART_BEAT extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_RECEIVE_HEART_BEAT";
    public static final int CMD = 0x00010FF0;

    public ECP_RECEIVE_HEART_BEAT(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        // An empty payload is accepted as {}.
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // The payload is parsed only to reject malformed data; none of its content is used.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // nothing to do: the reply itself is the answer
        } catch (JSONException e) {
            L.e(TAG, e);
            // Malformed data keeps the exception and returns the error result 0x80000001 instead
            // of 0.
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
