/*
 * Sends access point details to the peer as a JSON request. The three setters must be called
 * before preRequest builds the payload from ssid, pwd and auth. getResponse decodes whatever reply
 * bytes are held as UTF-8 text.
 */
package net.fennora.sytaren.sdk_communication.SDP.P2C;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONObject;

public class EBT_P2C_NOTIFY_AP_INFO extends SendCmdProcessor {

    /**
     * Each value stays null until its setter runs, and Android's JSONObject.put drops a key whose
     * value is null, so an unset field is left out of the payload.
     */
    private String SSID;
    private String pwd;
    private String auth;

    public EBT_P2C_NOTIFY_AP_INFO(Context context) {
        super(context);
    }

    public String getResponse() {
        // Only the first getByteDataLength bytes are decoded, and an empty string comes back when
        // that length is zero.
        if (mCmdResp.getByteDataLength() > 0) {
            return new String(mCmdResp.getByteData(), 0, mCmdResp.getByteDataLength(), StandardCharsets.UTF_8);
        } else {
            return "";
        }
    }

    @Override
    protected int preRequest() throws Exception {
        JSONObject params = new JSONObject();
        params.put("ssid", SSID);
        params.put("pwd", pwd);
        params.put("auth", auth);
        // the password is left out of the log
        L.d(TAG, "send: ssid=" + SSID + ", auth=" + auth);
        mCmdBaseReq.setByteData(params.toString().getBytes());
        return 0;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    public int getCMD() {
        return 0x00080040;
    }
}
