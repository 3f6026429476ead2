/*
 * Carries the FTP service result to the car: each setter puts one key into a single JSONObject,
 * and preRequest sends that object's text as the payload, so only keys that were set appear.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's FTP server for the car's firmware download: JSON "result", "ctrlPort", "dataPort",
 * "errCode" and "errMsg".
 */
public class ECP_P2C_START_OTA_FTP_SERVICE_RESULT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_START_OTA_FTP_SERVICE_RESULT";
    public static final int CMD = 0x00020310;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_START_OTA_FTP_SERVICE_RESULT(Context context) {
        super(context);
    }

    /**
     * Calling a setter again replaces the key's value rather than adding a second entry.
     */
    public void setmResult(boolean value) {
        put("result", value);
    }

    public void setmCtrlPort(int value) {
        put("ctrlPort", value);
    }

    public void setmDataPort(int value) {
        put("dataPort", value);
    }

    public void setmErrCode(int value) {
        put("errCode", value);
    }

    public void setmErrMsg(String value) {
        // A null message removes any errMsg key, as org.json's put does for null values.
        put("errMsg", value);
    }

    protected void put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            // Failures are logged, not thrown; the key is then missing from the payload.
            L.e(TAG, e);
        }
    }

    @Override
    protected int preRequest() {
        mCmdBaseReq.setByteData(mJson.toString().getBytes());
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        return super.toString() + " " + mJson;
    }
}
