package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of a page of the phone app for the car: JSON "page", "status" and, when given,
 * "type" (bit flags; on page 101, 2048 = true mirror running, 8192 = overlay permission refused,
 * 16384 = screen projection refused).
 */
public class ECP_P2C_PAGE_STATUS extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_PAGE_STATUS";
    public static final int CMD = 0x00020180;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_PAGE_STATUS(Context context) {
        super(context);
    }

    /**
     * Leaves any "type" from an earlier three-argument call in place, because the object is never
     * cleared.
     */
    public void setPageStatus(int page, int status) {
        put("page", page);
        put("status", status);
    }

    /**
     * Flags combine by OR: 2048 | 8192 = 10240 reports a running mirror with overlay permission
     * refused.
     */
    public void setPageStatus(int page, int status, int type) {
        setPageStatus(page, status);
        put("type", type);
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
