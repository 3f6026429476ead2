/*
 * Handles the incoming car Bluetooth info command. It decodes the payload as UTF-8 JSON and passes
 * the "name", "address" and "pin" strings to onReceiveBluetoothInfo.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_C2P_CAR_BLUETOOTH_INFO extends ReceiveCmdProcessor {

    public static final String TAG = "ECP_C2P_CAR_BLUETOOTH_INFO";

    public static final int CMD = 0x00010400;

    public ECP_C2P_CAR_BLUETOOTH_INFO(IPxcCallback callback) {
        super(callback);
    }

    @Override
    public int process() {
        String data = "";
        // A null or zero-length payload skips parsing entirely and returns 0.
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            data = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d(TAG, "receive:" + data);
        if (data.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Each field uses optString, so a missing key becomes "" and the callback is still
                // made.
                String name = jsonObject.optString("name");
                String address = jsonObject.optString("address");
                String pin = jsonObject.optString("pin");
                mPxcCallback.onReceiveBluetoothInfo(name, address, pin);
            } catch (JSONException e) {
                L.e(TAG, e);
                // The exception is kept on the processor and the error code is returned so the
                // failure is visible to the caller.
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
