/*
 * Handles command 0x103F0, a car request to open a page in the app. The JSON payload's type, and
 * channel when present, go to onReceiveSwitchToAppPage. This class implements
 * ECP_C2P_STANDARD_PAGES, so its page constants are in scope.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONObject;

/**
 * <h3>Description</h3> 车机发送 跳转对应app页面
 */
public class ECP_C2P_SWITCH_TO_APP_PAGE extends ReceiveCmdProcessor implements ECP_C2P_STANDARD_PAGES {

    public ECP_C2P_SWITCH_TO_APP_PAGE(IPxcCallback imp) {
        super(imp);
    }

    @Override
    public int process() {
        String jsonStr = "";
        if (null != mCmdBaseReqWithData.getByteData() && mCmdBaseReqWithData.getByteDataLength() > 0) {
            jsonStr = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d("ECP_C2P_SWITCH_TO_APP_PAGE", "receive:" + jsonStr);
        if (jsonStr.length() > 0) {
            try {
                JSONObject inJsonObj = new JSONObject(jsonStr);
                if (inJsonObj.has("type")) {
                    // channel defaults to 0 when absent, but a channel that is present and
                    // non-numeric throws from getInt.
                    int channel = inJsonObj.has("channel") ? inJsonObj.getInt("channel") : 0;
                    mPxcCallback.onReceiveSwitchToAppPage(inJsonObj.getInt("type"), channel);
                }
            } catch (Exception e) {
                L.e("ECP_C2P_SWITCH_TO_APP_PAGE", e);
            }
        }

        return 0;
    }

    public static final int CMD = 0x103F0;

    @Override
    public int getCMD() {
        return CMD;
    }
}
