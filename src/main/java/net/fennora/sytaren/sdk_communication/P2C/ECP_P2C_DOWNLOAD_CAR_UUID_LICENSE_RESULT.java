/*
 * Returns the outcome of a licence-file download to the car as JSON. Each setter writes one key
 * into the same object, and a repeated call overwrites that key. preRequest sends only the keys
 * that have been set, as the bytes of the object's text.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The licence server's answer about the licence file of the head-unit id: JSON "ok", "errCode", "errMessage",
 * and as far as known "setInfo", "sn", "hardwareId", "license".
 */
public class ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT";
    public static final int CMD = 0x00020230;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT(Context context) {
        super(context);
    }

    public void setOK(boolean ok) {
        // Written as a JSON boolean, so the payload holds true or false.
        put("ok", ok);
    }

    public void setErrCode(int errCode) {
        // An int, so the payload holds a plain JSON number such as 0 or 404.
        put("errCode", errCode);
    }

    public void setErrMessage(String errMessage) {
        put("errMessage", errMessage);
    }

    public void setInfo(String info) {
        // Uses the key "setInfo", the same as in the other licence result commands.
        put("setInfo", info);
    }

    public void setSN(String sn) {
        put("sn", sn);
    }

    public void setHardwareId(String hardwareId) {
        put("hardwareId", hardwareId);
    }

    public void setLicense(String license) {
        // A null licence removes the key, so the payload omits it.
        put("license", license);
    }

    /**
     * put failures are logged rather than thrown, and the other keys are still sent.
     */
    protected void put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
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
