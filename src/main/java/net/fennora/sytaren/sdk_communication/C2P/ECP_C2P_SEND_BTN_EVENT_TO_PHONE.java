/*
 * Handles command 0x10350, a button event sent from the car. It reads the integer code and type
 * from the JSON payload and forwards them to onReceiveSendBtnEventToPhone.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_C2P_SEND_BTN_EVENT_TO_PHONE extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_SEND_BTN_EVENT_TO_PHONE";

    public ECP_C2P_SEND_BTN_EVENT_TO_PHONE(IPxcCallback imp) {
        super(imp);
    }

    @Override
    public int process() {
        String jsonStr = "";
        // mCmdBaseReqWithData must be non-null here; only its byte array and length are checked.
        if (null != mCmdBaseReqWithData.getByteData() && mCmdBaseReqWithData.getByteDataLength() > 0) {
            jsonStr = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }

        L.d(TAG, "receive:" + jsonStr);
        if (jsonStr.length() > 0) {
            try {
                JSONObject inJsonObj = new JSONObject(jsonStr);
                // Missing or non-numeric fields become 0 through optInt rather than errors, so the
                // callback gets the same value for an absent code as for code 0.
                int code = inJsonObj.optInt("code");
                int type = inJsonObj.optInt("type");
                mPxcCallback.onReceiveSendBtnEventToPhone(code, type);
            } catch (JSONException e) {
                L.e(TAG, e);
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

    public static final int CMD = 0x10350;
}
