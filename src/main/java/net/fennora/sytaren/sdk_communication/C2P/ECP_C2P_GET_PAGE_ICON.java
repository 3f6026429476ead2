/*
 * Passes the car's request for page icons to mPxcCallback.onReceiveGetPageIcon. process first
 * turns the JSON array "page" into an int array.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car asks for the icons of pages: JSON array "page".
 */
public class ECP_C2P_GET_PAGE_ICON extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_GET_PAGE_ICON";
    public static final int CMD = 0x00010180;

    public ECP_C2P_GET_PAGE_ICON(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String data = getRequestString();
        L.d(TAG, "receive:" + data);
        try {
            JSONObject json = data.isEmpty() ? new JSONObject() : new JSONObject(data);
            // optJSONArray gives null when "page" is missing or is not an array. The array is then
            // sized 0, so the callback always gets a non-null array.
            org.json.JSONArray pages = json.optJSONArray("page");
            int[] pageIds = new int[pages == null ? 0 : pages.length()];
            for (int i = 0; i < pageIds.length; i++) {
                // optInt gives 0 for an entry it cannot read as a number; for example, [2,"x",5]
                // becomes {2, 0, 5}.
                pageIds[i] = pages.optInt(i);
            }
            mPxcCallback.onReceiveGetPageIcon(pageIds);
        } catch (JSONException e) {
            L.e(TAG, e);
            mProcessException = e;
            // A request that does not parse never reaches the callback, and the method returns
            // 0x80000001.
            return 0x80000001;
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
