/*
 * Handles the incoming end-of-audio-playback command. It decodes the payload as UTF-8 JSON, reads
 * the integer "type", converts it to an ECP_AUDIO_TYPE and reports it through
 * onReceiveAudioPlayEnd.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 命令:结束播放音频
 **/

public class ECP_C2P_AUDIO_PLAY_END extends ReceiveCmdProcessor {

    public static final int CMD = 0x00010480;

    public ECP_C2P_AUDIO_PLAY_END(IPxcCallback callback) {
        super(callback);
    }

    @Override
    public int process() {
        String data = "";
        // A null or zero-length payload leaves data empty, so no callback is made.
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            data = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        if (data.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("type")) {
                    ECP_AUDIO_TYPE type = ECP_AUDIO_TYPE.convert(jsonObject.getInt("type"));
                    // Type codes that convert cannot map come back as null and are dropped without
                    // a callback.
                    if (type != null) mPxcCallback.onReceiveAudioPlayEnd(type);
                }
            } catch (JSONException e) {
                // A parse failure, or a "type" that is not an int, is printed and returns 0 just
                // like success. No exception is recorded.
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        return "[TxzPlayer] receive " + super.toString();
    }

}
