/*
 * Sends the car the list of firmware packages the phone holds. setDataList turns each
 * OtaUpdateData into its toJson form inside a JSON array under "dataList", and preRequest sends
 * the object's text as the payload, so setDataList has to run first; without it the payload is
 * just "{}". Calling setDataList again replaces the earlier array.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import java.util.List;

import net.fennora.sytaren.sdk_communication.OtaUpdateData;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firmware packages the phone holds for the car (fetched over the phone's FTP server): JSON array
 * "dataList".
 */
public class ECP_P2C_OTA_DOWNLOAD_FROM_PHONE extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_OTA_DOWNLOAD_FROM_PHONE";
    public static final int CMD = 0x000202F0;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_OTA_DOWNLOAD_FROM_PHONE(Context context) {
        super(context);
    }

    public void setDataList(List<OtaUpdateData> dataList) {
        put("dataList", toArray(dataList));
    }

    /**
     * A null list gives an empty array, so "dataList" is sent as [] rather than left out; a null
     * element throws a NullPointerException at data.toJson().
     */
    private static org.json.JSONArray toArray(List<OtaUpdateData> list) {
        org.json.JSONArray array = new org.json.JSONArray();
        if (list != null) {
            for (OtaUpdateData data : list) {
                array.put(data.toJson());
            }
        }
        return array;
    }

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
