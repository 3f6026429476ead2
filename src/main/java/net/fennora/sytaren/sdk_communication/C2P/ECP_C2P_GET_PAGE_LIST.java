/*
 * Passes the car's request for the app's page list to mPxcCallback.onReceiveGetPageList. No field
 * is read and no reply body is written.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car asks for the list of the phone app's pages for its launcher.
 */
public class ECP_C2P_GET_PAGE_LIST extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_GET_PAGE_LIST";
    public static final int CMD = 0x00010170;

    public ECP_C2P_GET_PAGE_LIST(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            // The payload is parsed only to check it. Empty is accepted, while text that is not a
            // JSON object ends in the failure branch.
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            mPxcCallback.onReceiveGetPageList();
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            // The exception is kept in mProcessException, and 0x80000001 marks the failure.
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
