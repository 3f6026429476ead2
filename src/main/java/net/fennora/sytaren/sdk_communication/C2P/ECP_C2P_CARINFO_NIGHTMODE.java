/*
 * Handles the incoming night-mode command. It parses the payload as UTF-8 JSON and reports the
 * "night" flag through onReceiveCarInfoNightMode.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_C2P_CARINFO_NIGHTMODE extends ReceiveCmdProcessor {

    public ECP_C2P_CARINFO_NIGHTMODE(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {

        String data = "";
        // Only a null request or null array is guarded here. A zero length still decodes to "",
        // which skips parsing.
        if (mCmdBaseReqWithData != null && mCmdBaseReqWithData.getByteData() != null) {
            data = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d("ECP_C2P_CARINFO_NIGHTMODE", "receive:" + data);
        if (data.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // A missing or non-boolean "night" value gives false, so the callback reports day
                // mode.
                Boolean night = jsonObject.optBoolean("night");
                mPxcCallback.onReceiveCarInfoNightMode(night);
            } catch (JSONException e) {
                L.e("ECP_C2P_CARINFO_NIGHTMODE", e);
                // The parse error is stored on the processor and the error code is returned.
                mProcessException = e;
                return -2147483647;
            }
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return 66048;
    }
}
