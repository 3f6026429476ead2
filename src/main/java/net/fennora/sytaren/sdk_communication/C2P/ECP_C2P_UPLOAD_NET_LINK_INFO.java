/*
 * Handles an incoming command whose payload is a UTF-8 JSON object carrying a boolean "state" and
 * an integer "netFlow", and passes both to the callback's onReceiveUploadNetLinkInfo. process
 * reads mCmdBaseReqWithData, which the base class must fill before the call, and getCMD gives the
 * code this processor answers to.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_C2P_UPLOAD_NET_LINK_INFO extends ReceiveCmdProcessor {
    public static final int CMD = 0x00010700;

    public ECP_C2P_UPLOAD_NET_LINK_INFO(IPxcCallback pxcCallback) {
        super(pxcCallback);
    }

    @Override
    public int process() {
        // Starts empty, so a null or zero-length payload skips parsing and returns 0 without
        // calling the callback.
        String json = "";
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            json = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.v(TAG, "receive: " + json);

        if (json.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // optBoolean and optInt yield false and 0 for missing keys, so a partial object
                // still reaches the callback.
                boolean state = jsonObject.optBoolean("state");
                int netFlow = jsonObject.optInt("netFlow");

                mPxcCallback.onReceiveUploadNetLinkInfo(state, netFlow);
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
        return ECP_C2P_UPLOAD_NET_LINK_INFO.CMD;
    }
}
