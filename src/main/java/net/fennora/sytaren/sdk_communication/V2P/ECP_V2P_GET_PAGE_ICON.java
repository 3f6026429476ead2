/*
 * Handles a request for page icons. The JSON payload's page array is copied into an int array and
 * passed to onVmReceiveGetPageIcon. An empty payload, or a missing or empty array, returns 0
 * without a callback. Malformed JSON returns 0x80000001.
 */
package net.fennora.sytaren.sdk_communication.V2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECP_V2P_GET_PAGE_ICON extends ReceiveCmdProcessor {
    public static final int CMD = 0x0105001a;
    public static final int ECP_ICON_FORMAT_PNG = 0x0001;
    public static final int ECP_ICON_FORMAT_JPG = 0x0002;

    public ECP_V2P_GET_PAGE_ICON(IPxcCallback callback) {
        super(callback);
    }

    @Override
    public int process() {
        String param = "";
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            param = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d("ECP_C2P_GET_PAGE_ICON", "receive:" + param);
        if (param.length() > 0) {
            try {
                JSONObject config = new JSONObject(param);
                final JSONArray pages = config.optJSONArray("page");
                // Guards against both a missing key (null) and an empty array, so the callback
                // never receives a zero-length array.
                if (pages != null && pages.length() > 0) {
                    int[] pageArray = new int[pages.length()];
                    for (int i = 0; i < pages.length(); i++) {
                        // optInt turns a non-numeric entry into 0 and coerces numeric strings, so
                        // [1,"x","3"] becomes {1,0,3}.
                        pageArray[i] = pages.optInt(i);
                    }
                    mPxcCallback.onVmReceiveGetPageIcon(pageArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Returned in place of 0 when the payload is not valid JSON; the callback is not
                // reached.
                return 0x80000001;
            }
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
