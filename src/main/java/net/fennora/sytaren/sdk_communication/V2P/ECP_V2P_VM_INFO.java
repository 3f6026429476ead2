/*
 * Receives version details and answers with the stored launch preference. The payload's version is
 * kept for getVersion. The reply {"useVirtualMachine": ...} is built from the SpUtil flag that
 * ECP_V2P_CHANGE_SETTING writes. Malformed JSON records the exception in mProcessException and
 * returns 0x80000001 before any reply is set.
 */
package net.fennora.sytaren.sdk_communication.V2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_V2P_VM_INFO extends ReceiveCmdProcessor {
    /**
     * Null until a payload parses; an empty payload leaves the previous value in place.
     */
    private String mVersion;

    public ECP_V2P_VM_INFO(IPxcCallback callback) {
        super(callback);
    }

    @Override
    public int process() {
        String param = "";
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            param = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d(TAG, "receive:" + param);
        if (param.length() > 0) {
            try {
                JSONObject config = new JSONObject(param);
                // optString gives an empty string when version is absent.
                mVersion = config.optString("version");
            } catch (JSONException e) {
                L.e(TAG, e);
                mProcessException = e;
                return 0x80000001;
            }
        }
        // Built even when the payload was empty, so every call that gets past parsing stores a
        // reply.
        JSONObject response = new JSONObject();
        try {
            boolean isDefaultUseVM = SpUtil.isDefaultLaunchVirtualMachine(mContext);
            response.put("useVirtualMachine", isDefaultUseVM);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply bytes replace the response buffer, for example {"useVirtualMachine":true} when
        // the stored flag is set.
        mCmdResp.setByteData(response.toString().getBytes());

        return 0;
    }

    public String getVersion() {
        return mVersion;
    }

    @Override
    public int getCMD() {
        return 0x01050010;
    }
}
