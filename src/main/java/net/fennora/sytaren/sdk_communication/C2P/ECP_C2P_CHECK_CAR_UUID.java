/*
 * Hands the car's head-unit activation check to the separate activation callback rather than to
 * mPxcCallback. process parses the JSON request and passes its four strings to
 * onReceiveCheckCarUuid. It writes no reply body itself, so returning 0 only means the request was
 * handed on.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.ICarActivateCallBack;
import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car asks whether its head-unit id is activated: JSON "channel", "uuid", "password",
 * "client_set". The licence server answers through ECP_P2C_CHECK_CAR_UUID_RESULT.
 */
public class ECP_C2P_CHECK_CAR_UUID extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_CHECK_CAR_UUID";
    public static final int CMD = 0x000103C0;

    /**
     * Receives the parsed activation checks. It is set once in the constructor and is the only
     * target of process.
     */
    private final ICarActivateCallBack mActivateCallBack;

    public ECP_C2P_CHECK_CAR_UUID(IPxcCallback callback, ICarActivateCallBack activateCallBack) {
        super(callback);
        mActivateCallBack = activateCallBack;
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // optString yields "" for a missing key, so an empty request reaches the callback as
            // four empty strings, and {"uuid":"U1"} arrives as ("", "U1", "", "").
            mActivateCallBack.onReceiveCheckCarUuid(json.optString("channel"), json.optString("uuid"),
                    json.optString("password"), json.optString("client_set"));
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            // On a payload that does not parse, the callback is never called, the exception is
            // stored, and 0x80000001 is returned.
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
