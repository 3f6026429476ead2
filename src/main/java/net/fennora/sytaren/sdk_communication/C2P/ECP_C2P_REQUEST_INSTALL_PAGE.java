/*
 * Handles command 0x106B0, a car request to install, update or uninstall pages. The JSON payload's
 * page array is copied into an int array and routed by its action code to one of three callback
 * methods.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ECP_C2P_REQUEST_INSTALL_PAGE extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_REQUEST_INSTALL_PAGE";

    public ECP_C2P_REQUEST_INSTALL_PAGE(IPxcCallback imp) {
        super(imp);
    }

    @Override
    public int process() {
        String jsonStr = "";
        if (null != mCmdBaseReqWithData.getByteData() && mCmdBaseReqWithData.getByteDataLength() > 0) {
            jsonStr = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }

        L.d(TAG, "receive:" + jsonStr);
        if (jsonStr.length() > 0) {
            try {
                JSONObject inJsonObj = new JSONObject(jsonStr);
                // Without a page key the message is accepted and ignored, and 0 is returned.
                if (inJsonObj.has("page")) {
                    // action defaults to 0, so {"page":[3,5]} installs pages 3 and 5. 1 updates
                    // and 2 uninstalls, while any other value reaches no callback and still
                    // returns 0.
                    int action = inJsonObj.optInt("action", 0);
                    JSONArray pageArray = inJsonObj.getJSONArray("page");
                    int[] pageIds = new int[pageArray.length()];
                    for (int i = 0; i < pageArray.length(); i++) {
                        // getInt throws JSONException for an element that cannot be read as an
                        // int, which fails the whole command before any callback runs.
                        pageIds[i] = pageArray.getInt(i);
                    }
                    if (action == 0) {
                        mPxcCallback.onReceiveInstallPage(pageIds);
                    } else if (action == 1) {
                        mPxcCallback.onReceiveUpdatePage(pageIds);
                    } else if (action == 2) {
                        mPxcCallback.onReceiveUnInstallPage(pageIds);
                    }
                }
            } catch (JSONException e) {
                L.e(TAG, e);
                mProcessException = e;
                return -2147483647;
            }
        }

        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    public static final int CMD = 0x106B0;
}
