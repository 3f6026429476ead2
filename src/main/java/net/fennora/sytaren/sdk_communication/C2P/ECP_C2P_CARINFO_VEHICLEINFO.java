/*
 * Handles the incoming vehicle-info command. It parses the payload as UTF-8 JSON and, when a
 * nested "tbox" object is present, reports its "sn" string through onReceiveCarVehicleInfo.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_C2P_CARINFO_VEHICLEINFO extends ReceiveCmdProcessor {

    public ECP_C2P_CARINFO_VEHICLEINFO(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {

        String data = "";
        if (mCmdBaseReqWithData != null && mCmdBaseReqWithData.getByteData() != null) {
            data = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d(TAG, "receive:" + data);
        if (data.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // optJSONObject returns null when "tbox" is absent or is not an object. In that
                // case no callback is made and the method still returns 0.
                JSONObject tboxObject = jsonObject.optJSONObject("tbox");
                if(tboxObject!=null) {
                    // A tbox object without "sn" reports an empty string.
                    String sn = tboxObject.optString("sn");
                    mPxcCallback.onReceiveCarVehicleInfo(sn);
                }

            } catch (JSONException e) {
                L.e(TAG, e);
                // The parse error is stored on the processor and the error code is returned.
                mProcessException = e;
                return -2147483647;
            }
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return 66224;
    }
}
