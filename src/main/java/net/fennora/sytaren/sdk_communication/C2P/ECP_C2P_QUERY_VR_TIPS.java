package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car asks for the voice-recognition tips of the current screen; the answer follows as
 * ECP_P2C_VR_TIPS_RESULT.
 */
public class ECP_C2P_QUERY_VR_TIPS extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_QUERY_VR_TIPS";
    public static final int CMD = 0x000101A0;
    /**
     * volatile so that isHasQuery, read from another thread, sees the write made in process.
     */
    private volatile boolean mHasQuery;

    public ECP_C2P_QUERY_VR_TIPS(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // The flag is set before the callback runs, so a callback that checks isHasQuery
            // already sees true. Nothing in this class clears it again.
            mHasQuery = true;
            mPxcCallback.onReceiveQueryVrTips();
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            return 0x80000001;
        }
        return 0;
    }

    /**
     * Whether the car has asked for the tips during this connection.
     */
    public boolean isHasQuery() {
        return mHasQuery;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
