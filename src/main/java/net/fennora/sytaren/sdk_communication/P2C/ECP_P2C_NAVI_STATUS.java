/*
 * setNaviStatus puts a boolean under "navigation" in a JSON object, and preRequest sends that
 * object's text as the payload. Without the setter the car receives {}.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the phone navigates: JSON "navigation".
 */
public class ECP_P2C_NAVI_STATUS extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_NAVI_STATUS";
    public static final int CMD = 0x00020130;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_NAVI_STATUS(Context context) {
        super(context);
    }

    public void setNaviStatus(boolean value) {
        // Written as a JSON boolean, so the payload reads {"navigation":true} or
        // {"navigation":false}.
        put("navigation", value);
    }

    /**
     * A JSONException is logged rather than thrown.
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
