/*
 * Handles command 0x10730 from the car. It decodes the request payload as UTF-8 JSON, reads the
 * width and height fields and passes them to the callback's onReceiveOpenAndroidAppVirtualMachine.
 * The parsed size is kept in fields so toString can report it after processing.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

//C2P: car to phone
//P2C: phone to car
public class ECP_C2P_OPEN_ANDROID_APP_VIRTUAL_MACHINE extends ReceiveCmdProcessor {
    public ECP_C2P_OPEN_ANDROID_APP_VIRTUAL_MACHINE(IPxcCallback imp) {
        super(imp);
    }

    @Override
    protected int process() {
        String jsonStr = "";
        // Both the request object and its byte array are checked. If the payload is absent,
        // jsonStr stays empty, nothing is parsed and 0 is returned.
        if (null != mCmdBaseReqWithData && null != mCmdBaseReqWithData.getByteData()) {
            jsonStr = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }

        L.d("ECP_C2P_OPEN_ANDROID_APP_VIRTUAL_MACHINE", "receive:" + jsonStr);
        if (jsonStr.length() > 0) {
            try {
                JSONObject inJsonObj = new JSONObject(jsonStr);
                // optInt yields 0 for a missing or non-numeric key, so a payload of {"width":1280}
                // reports width 1280 and height 0 instead of failing.
                width = inJsonObj.optInt("width");
                height = inJsonObj.optInt("height");
                mPxcCallback.onReceiveOpenAndroidAppVirtualMachine(width,height);
            } catch (JSONException e) {
                L.e("ECP_C2P_OPEN_ANDROID_APP_VIRTUAL_MACHINE", e);
                mProcessException = e;
                // Malformed JSON is stored in mProcessException and reported with this failure
                // code, which is Integer.MIN_VALUE + 1, and the callback is not reached.
                return -2147483647;
            }
        }

        return 0;
    }

    private int width;
    private int height;

    @Override
    public String toString() {
        return super.toString() + " {"
                + "width=" + width
                + ", height=" + height
                + "}";
    }

    @Override
    public int getCMD() {
        return 0x10730;
    }
}
