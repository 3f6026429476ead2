/*
 * Handles the incoming Bluetooth-connected command. It decodes the payload as UTF-8 JSON and
 * passes the car and phone Bluetooth names and MAC addresses to onReceiveBluetoothConnected.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_C2P_BLUETOOTH_CONNECTED extends ReceiveCmdProcessor {

    public static final String TAG = "ECP_C2P_BLUETOOTH_CONNECTED";

    public static final int CMD = 0x00010390;

    public ECP_C2P_BLUETOOTH_CONNECTED(IPxcCallback callback) {
        super(callback);
    }

    @Override
    public int process() {
        String data = "";
        // Both a null and an empty payload leave data as "", which skips parsing and returns 0.
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            data = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d(TAG, "receive:" + data);
        if (data.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // optString yields "" for a missing key, so the callback still fires with empty
                // strings for absent fields.
                String carBtName = jsonObject.optString("carBtName");
                String carBtMac = jsonObject.optString("carBtMac");
                String phoneBtName = jsonObject.optString("phoneBtName");
                String phoneBtMac = jsonObject.optString("phoneBtMac");
                mPxcCallback.onReceiveBluetoothConnected(carBtName, carBtMac, phoneBtName, phoneBtMac);
            } catch (JSONException e) {
                L.e(TAG, e);
                // The exception is stored on the processor and the error code is returned, so the
                // caller can see why processing failed.
                mProcessException = e;
                return -2147483647;
            }
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

}
