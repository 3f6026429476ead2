/*
 * Passes the car's serial-number activation check to the activation callback. process parses the
 * JSON request and calls onReceiveCheckSn with the "client_set" and "sn" strings. It writes no
 * reply here, so success only means the request was handed on.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.ICarActivateCallBack;
import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car asks whether its serial number is activated: JSON "client_set" and "sn". Answered
 * through ECP_P2C_CHECK_SN_RESULT.
 */
public class ECP_C2P_CHECK_SN extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_CHECK_SN";
    public static final int CMD = 0x00010410;

    /**
     * The activation callback given at construction. It receives each parsed check.
     */
    private final ICarActivateCallBack mActivateCallBack;

    public ECP_C2P_CHECK_SN(IPxcCallback callback, ICarActivateCallBack activateCallBack) {
        super(callback);
        mActivateCallBack = activateCallBack;
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // Arguments go in the order client_set, then sn. Missing keys become "", so
            // {"sn":"A1"} calls onReceiveCheckSn("", "A1").
            mActivateCallBack.onReceiveCheckSn(json.optString("client_set"), json.optString("sn"));
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            // When parsing fails the callback is not reached, and the method returns 0x80000001
            // with the exception kept in mProcessException.
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
