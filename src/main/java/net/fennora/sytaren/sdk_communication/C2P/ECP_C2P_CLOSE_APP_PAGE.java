/*
 * Tells the phone app to close a page. process parses the JSON request and passes its page,
 * topEcUrl and delayTime values to mPxcCallback.onReceiveClosePage.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car closes a page of the phone app: JSON "page", "topEcUrl" and "delayTime" (ms).
 */
public class ECP_C2P_CLOSE_APP_PAGE extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_CLOSE_APP_PAGE";
    public static final int CMD = 0x00010210;

    public ECP_C2P_CLOSE_APP_PAGE(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // All three fields are read as ints and default to 0 when missing. For example,
            // {"page":3} becomes onReceiveClosePage(3, 0, 0).
            mPxcCallback.onReceiveClosePage(json.optInt("page"), json.optInt("topEcUrl"), json.optInt("delayTime"));
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            // The failure code 0x80000001 is returned only for a payload that does not parse.
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
