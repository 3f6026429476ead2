/*
 * Passes the result of a licence check to the car as JSON. Each setter puts one key into the
 * shared object, and a repeated call replaces that key. preRequest turns whatever keys were set
 * into the payload bytes, and fields that were never set are left out.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The licence server's answer about whether the head-unit id is activated: JSON "ok", "errCode", "errMessage",
 * and as far as known "setInfo", "sn", "hardwareId", "license".
 */
public class ECP_P2C_CHECK_CAR_UUID_RESULT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_CHECK_CAR_UUID_RESULT";
    public static final int CMD = 0x00020210;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_CHECK_CAR_UUID_RESULT(Context context) {
        super(context);
    }

    public void setOK(boolean ok) {
        // Stored as a JSON boolean, so the car sees true or false rather than 1 or 0.
        put("ok", ok);
    }

    public void setErrCode(int errCode) {
        put("errCode", errCode);
    }

    public void setErrMessage(String errMessage) {
        put("errMessage", errMessage);
    }

    public void setInfo(String info) {
        // The key written is "setInfo", not "info".
        put("setInfo", info);
    }

    public void setSN(String sn) {
        put("sn", sn);
    }

    public void setHardwareId(String hardwareId) {
        put("hardwareId", hardwareId);
    }

    public void setLicense(String license) {
        // A null licence removes the key, as JSONObject.put does for null values.
        put("license", license);
    }

    /**
     * Logs a JSONException instead of throwing it, so one failed put leaves the rest of the
     * payload intact.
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
