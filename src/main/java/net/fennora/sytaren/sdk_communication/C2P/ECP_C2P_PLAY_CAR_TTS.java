/*
 * Handles command 0x104E0, in which the car sends text to be spoken. It parses the JSON payload,
 * passes its text and level to onPxcForCarReceiveTTS, then writes a JSON object as the response
 * body.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

import org.json.JSONObject;

public class ECP_C2P_PLAY_CAR_TTS extends ReceiveCmdProcessor {

    public ECP_C2P_PLAY_CAR_TTS(IPxcCallback imp) {
        super(imp);

    }

    @Override
    public int process() {
        JSONObject jsonObj = new JSONObject();
        try {
            String jsonStr = "";
            // mCmdBaseReqWithData is dereferenced directly, so it must be set before process runs;
            // only its byte array and length are checked.
            if (null != mCmdBaseReqWithData.getByteData() && mCmdBaseReqWithData.getByteDataLength() >0) {
                jsonStr = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
            }
            L.d(TAG, "receive:" + jsonStr);
            if(jsonStr.length()>0) {
                JSONObject inJsonObj = new JSONObject(jsonStr);


                // getString throws when text is missing, and the Throwable catch turns that into
                // the failure code. level falls back to 0 through optInt.
                String text = inJsonObj.getString("text");
                Integer level = inJsonObj.optInt("level");
                if (level == null) level = 0;
                mPxcCallback.onPxcForCarReceiveTTS(text, level);
            }
        } catch (Throwable e) {
            L.e(TAG, e);
            mProcessException = e;
            return -2147483647;
        }

        // No field is ever put into jsonObj, so the reply body is "{}", encoded with the platform
        // default charset.
        String reply = jsonObj.toString();
        L.d(TAG, "reply:" + reply);

        mCmdResp.setByteData(reply.getBytes());
        return 0;
    }

    public static final int CMD = 0x104E0;

    @Override
    public int getCMD() {
        return CMD;
    }
}
