/*
 * Receives the MCU's client-info command: process parses the JSON payload into four string fields,
 * then hands this processor itself to the callback, which reads the values through the getters.
 */
package net.fennora.sytaren.sdk_communication.M2P;

import org.json.JSONException;
import org.json.JSONObject;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

/**
 * The MCU introduces itself: JSON with "version", "vendor", "model" and "sn". The parsed info goes
 * to the callback and the phone answers with an empty reply.
 */
public class MI_M2P_CLIENT_INFO extends ReceiveCmdProcessor {
    public static final String TAG = "MI_M2P_CLIENT_INFO";
    public static final int CMD = 0x01060010;

    /**
     * Null until a non-empty payload has been parsed; each later parse overwrites all four.
     */
    private String mVersion;
    private String mVendor;
    private String mModel;
    private String mSn;

    public MI_M2P_CLIENT_INFO(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        // An empty payload skips parsing, so the callback still runs but all four getters return
        // null; a malformed one returns 0x80000001 without calling the callback.
        if (data.length() > 0) {
            try {
                JSONObject object = new JSONObject(data);
                // optString turns a missing key into an empty string, so after a non-empty payload
                // parses, the getters never return null.
                mVersion = object.optString("version");
                mVendor = object.optString("vendor");
                mModel = object.optString("model");
                mSn = object.optString("sn");
            } catch (JSONException e) {
                L.e(TAG, e);
                mProcessException = e;
                return 0x80000001;
            }
        }
        mPxcCallback.onReceiveMCUClientInfo(this);
        return 0;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getVendor() {
        return mVendor;
    }

    public String getModel() {
        return mModel;
    }

    public String getSn() {
        return mSn;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        return super.toString() + " {version=" + mVersion + ", vendor=" + mVendor + ", model=" + mModel + ", sn=" + mSn + "}";
    }
}
