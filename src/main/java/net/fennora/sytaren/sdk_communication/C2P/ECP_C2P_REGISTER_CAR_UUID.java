/*
 * Handles command 0x103D0, in which the car registers its identity. The payload's channel, uuid,
 * password, client_set and version_name are read, blank or "null" values are normalized, and the
 * result goes to an ICarActivateCallBack rather than the IPxcCallback. Failures are also reported
 * through MobclickAgent.onAction under the ECP_C2P_SAE_LICENSE event.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.sdk_communication.ICarActivateCallBack;
import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.sdk_communication.SAELicenseHelper;
import net.fennora.sytaren.utils.L;

import org.json.JSONObject;

public class ECP_C2P_REGISTER_CAR_UUID extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_REGISTER_CAR_UUID";

    /**
     * activateCallBack receives the registration; imp is only forwarded to the base class.
     */
    public ECP_C2P_REGISTER_CAR_UUID(IPxcCallback imp, ICarActivateCallBack activateCallBack) {
        super(imp);
        this.activateCallBack = activateCallBack;
    }

    @Override
    public int process() {
        String jsonStr = "";
        if (null != mCmdBaseReqWithData.getByteData() && mCmdBaseReqWithData.getByteDataLength() > 0) {
            jsonStr = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }

        L.d(TAG, "receive:" + jsonStr);
        if (jsonStr.length() > 0) {
            try {
                JSONObject inJsonObj = new JSONObject(jsonStr);
                // channel and uuid are passed on as read. optString turns a missing key into an
                // empty string, which is not replaced here.
                String channel = inJsonObj.optString("channel");
                String uuid = inJsonObj.optString("uuid");
                String password = inJsonObj.optString("password");
                // A password that is empty or the literal text "null" in any letter case is
                // replaced by a fixed default decoded through SAELicenseHelper.B64.
                if (TextUtils.isEmpty(password) || "null".equalsIgnoreCase(password)) {
                    password = SAELicenseHelper.B64.dec("Ch4oEFaSsPw0ldfq+EXMiI==");
                }
                String client_set = inJsonObj.optString("client_set");
                // client_set and version_name get the same blank-or-"null" check but fall back to
                // an empty string.
                if (TextUtils.isEmpty(client_set) || "null".equalsIgnoreCase(client_set)) {
                    client_set = "";
                }
                String version_name = inJsonObj.optString("version_name");
                if (TextUtils.isEmpty(version_name) || "null".equalsIgnoreCase(version_name)) {
                    version_name = "";
                }

                activateCallBack.onReceiveRegisterCarUuid(channel, uuid, password, client_set, version_name);
            } catch (Exception e) {
                L.e(TAG, e);
                mProcessException = e;
                MobclickAgent.onAction(NewMotion.ECP_C2P_SAE_LICENSE, "REGISTER-" + e.getMessage());
                return -2147483647;
            }
        }

        return 0;
    }

    private final ICarActivateCallBack activateCallBack;

    @Override
    public int getCMD() {
        return CMD;
    }

    public static final int CMD = 0x103D0;
}
