/*
 * Reports the install state of pages to the car. The caller builds InstallResult entries,
 * setInstallResultList turns each into a JSON object inside the "results" array, and preRequest
 * sends the object's text as the payload. The array is built when the list is set, so later
 * changes to the list do not reach the payload, and the setter must run before preRequest.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Install state of pages (VM apps, the VM ROM) for the car: JSON array "results" of
 * {"page", "type", "state", "path", "progress", "size"}.
 */
public class ECP_P2C_PAGE_INSTALL_RESULT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_PAGE_INSTALL_RESULT";
    public static final int CMD = 0x000201B0;

    private final JSONObject mJson = new JSONObject();

    public ECP_P2C_PAGE_INSTALL_RESULT(Context context) {
        super(context);
    }

    public void setInstallResultList(List<InstallResult> results) {
        JSONArray array = new JSONArray();
        // A null list still writes "results", as an empty array.
        if (results != null) {
            for (InstallResult result : results) {
                array.put(result.toJson());
            }
        }
        put("results", array);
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

    /**
     * Immutable row for one page; its private fields are read only by toJson.
     */
    public static class InstallResult {
        private final int page;
        private final int type;
        private final int state;
        private final String path;
        private final float progress;
        private final long size;

        public InstallResult(int page, int type, int state, String path, float progress, long size) {
            this.page = page;
            this.type = type;
            this.state = state;
            this.path = path;
            this.progress = progress;
            this.size = size;
        }

        JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("page", page);
                object.put("type", type);
                object.put("state", state);
                object.put("path", path);
                // Widening float to double keeps the float's exact binary value, so 0.1f is
                // written as 0.10000000149011612. A NaN or infinite progress makes put throw; the
                // catch logs it and "size" is never added, leaving a partial object.
                object.put("progress", (double) progress);
                object.put("size", size);
            } catch (JSONException e) {
                L.e(TAG, e);
            }
            return object;
        }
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
