/*
 * Passes the car's request for a head-unit licence file to the activation callback. process parses
 * the JSON request and calls onReceiveDownloadCarUuidLicense with six strings. It writes no reply
 * itself, so returning 0 only means the request was handed on.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.ICarActivateCallBack;
import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car asks for the licence file of its head-unit id: JSON "channel", "uuid", "password",
 * "client_set", "version_name", "sn". Answered through ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT.
 */
public class ECP_C2P_DOWNLOAD_CAR_UUID_LICENSE extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_DOWNLOAD_CAR_UUID_LICENSE";
    public static final int CMD = 0x000103E0;

    /**
     * The activation callback set in the constructor. It is the only receiver of the parsed
     * request.
     */
    private final ICarActivateCallBack mActivateCallBack;

    public ECP_C2P_DOWNLOAD_CAR_UUID_LICENSE(IPxcCallback callback, ICarActivateCallBack activateCallBack) {
        super(callback);
        mActivateCallBack = activateCallBack;
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // The strings go in the order channel, uuid, password, client_set, version_name, sn,
            // and each missing key becomes "". So {"uuid":"U","sn":"S"} arrives as ("", "U", "",
            // "", "", "S").
            mActivateCallBack.onReceiveDownloadCarUuidLicense(json.optString("channel"), json.optString("uuid"),
                    json.optString("password"), json.optString("client_set"), json.optString("version_name"), json.optString("sn"));
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            // If parsing fails, no licence request is passed on, and 0x80000001 is returned with
            // the exception stored.
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
