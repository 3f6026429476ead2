/*
 * Handles a request to open a page. The UTF-8 JSON payload's page number goes to the openPage
 * callback, with the values listed below as the known pages. An empty payload is skipped and
 * returns 0. Malformed JSON returns 0x80000001 without a callback.
 */
package net.fennora.sytaren.sdk_communication.V2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ECP_V2P_OPEN_PAGE extends ReceiveCmdProcessor {
    // 1,登录页
    // 2,VM支付页
    // 3,VM设置页
    // 4,VM驾驶提示页
    // 5,VM引导安装应用页
    public static final int ECP_V2P_OPEN_PAGE_LOGIN = 1;
    public static final int ECP_V2P_OPEN_PAGE_VM_PAY = 2;
    public static final int ECP_V2P_OPEN_PAGE_VM_SETTING = 3;
    public static final int ECP_V2P_OPEN_PAGE_DRIVE_TIPS = 4;
    public static final int ECP_V2P_OPEN_PAGE_VM_IMPORT_APP = 5;


    public ECP_V2P_OPEN_PAGE(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String param = "";
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            param = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d(TAG, "receive:" + param);
        // With no data, openPage is not called and 0 is returned.
        if (param.length() > 0) {
            try {
                JSONObject config = new JSONObject(param);
                // optInt gives 0 when page is missing, so openPage(0) is called, a value outside 1
                // to 5; {"page":3} calls openPage(3), the settings page.
                int page = config.optInt("page");
                mPxcCallback.openPage(page);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0x80000001;
            }
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return 0x0105001e;
    }
}
