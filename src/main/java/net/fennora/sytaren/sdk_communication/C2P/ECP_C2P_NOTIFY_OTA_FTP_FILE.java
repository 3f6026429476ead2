/*
 * Hands the car's over-the-air FTP file notice to mPxcCallback.onReceiveNotifyOtaFtpFile as the
 * whole parsed JSONObject. No fields are picked out here.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car lists the firmware files it wants over FTP (JSON handed on as is).
 */
public class ECP_C2P_NOTIFY_OTA_FTP_FILE extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_NOTIFY_OTA_FTP_FILE";
    public static final int CMD = 0x00010110;

    public ECP_C2P_NOTIFY_OTA_FTP_FILE(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // The whole object is passed on. An empty request therefore arrives as an empty
            // JSONObject, never as null.
            mPxcCallback.onReceiveNotifyOtaFtpFile(json);
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            // Text that is not a JSON object never reaches the callback, and the command fails
            // with 0x80000001.
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
