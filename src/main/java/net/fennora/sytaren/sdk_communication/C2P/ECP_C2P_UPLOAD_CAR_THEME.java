/*
 * Handles command 0x10710, in which the car reports its theme colour. The JSON theme field is read
 * as an integer and passed to onReceiveUploadCarTheme.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h3>Description</h3> 车机发送：上传车机主题色
 */
public class ECP_C2P_UPLOAD_CAR_THEME extends ReceiveCmdProcessor {

    public ECP_C2P_UPLOAD_CAR_THEME(IPxcCallback imp) {
        super(imp);
    }

    @Override
    protected int process() {
        String jsonStr = "";
        if (null != mCmdBaseReqWithData && null != mCmdBaseReqWithData.getByteData()) {
            jsonStr = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }

        L.d("ECP_C2P_UPLOAD_CAR_THEME", "receive:" + jsonStr);
        if (jsonStr.length() > 0) {
            try {
                JSONObject object = new JSONObject(jsonStr);
                // A missing or non-numeric theme becomes 0 through optInt, so the callback gets
                // the same value as for theme 0.
                int theme = object.optInt("theme");

                mPxcCallback.onReceiveUploadCarTheme(theme);
            } catch (JSONException e) {
                L.e("ECP_C2P_UPLOAD_CAR_THEME", e);
                mProcessException = e;
                return -2147483647;
            }
        }

        return 0;
    }

    @Override
    public int getCMD() {
        // The command code is returned as a literal, with no CMD constant, so other code cannot
        // refer to this value by name.
        return 0x10710;
    }
}
