/*
 * Handles command 0x104A0, in which the car asks the phone to start an FTP service for OTA
 * firmware. The JSON payload carries a user name, a Base64 RSA-encrypted password and two ports.
 * The password is decoded and decrypted with RSAUtil.decryptByPrivateKey1, and the plain values
 * reach onReceiveStartOtaFtpService only when decryption returns a result.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.RSAUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h3>Description</h3> 手机ota 固件升级 ftp服务
 */
public class ECP_C2P_START_OTA_FTP_SERVICE extends ReceiveCmdProcessor {

    public ECP_C2P_START_OTA_FTP_SERVICE(IPxcCallback imp) {
        super(imp);
    }

    @Override
    protected int process() {
        String jsonStr = "";
        if (null != mCmdBaseReqWithData && null != mCmdBaseReqWithData.getByteData()) {
            jsonStr = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }

        L.d(TAG, "receive:" + jsonStr);
        if (jsonStr.length() > 0) {
            try {
                JSONObject inJsonObj = new JSONObject(jsonStr);

                // user name
                String userName = inJsonObj.optString("userName");

                // password
                String pwdStr = inJsonObj.optString("pwd");
                // pwd is decoded without expecting line breaks. Invalid Base64 raises
                // IllegalArgumentException, which is outside the JSONException handler below.
                byte[] pwdByte = Base64.decode(pwdStr, Base64.NO_WRAP);

                // password rsa加密 转 明文
                byte[] byteResult = RSAUtil.decryptByPrivateKey1(mContext, pwdByte, pwdByte.length);

                // A null result means decryption failed. It is only logged, and process still
                // returns 0 without calling the callback.
                if (byteResult != null) {
                    // ftp服务port
                    int dataPort = inJsonObj.optInt("dataPort");
                    int ctrlPort = inJsonObj.optInt("ctrlPort");
                    // The decrypted bytes become a String in the platform default charset. Either
                    // port is 0 when its key is absent.
                    mPxcCallback.onReceiveStartOtaFtpService(userName, new String(byteResult), dataPort, ctrlPort);
                } else {
                    L.e(TAG, "ota decrypt error");
                }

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

    public static final int CMD = 0x104A0;

}
