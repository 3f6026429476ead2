/*
 * Handles command 0x10670 by decoding the payload as UTF-8 and passing the raw string to
 * onReceiveSimilarSoundingWords. It is not parsed here, so the callback owns the format.
 */
package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

public class ECP_C2P_REGISTER_SIMILAR_SOUNDING_WORDS extends ReceiveCmdProcessor {
    
    public ECP_C2P_REGISTER_SIMILAR_SOUNDING_WORDS(IPxcCallback imp) {
        super(imp);
        
    }

    @Override
    public int process() {
        String jsonStr = "";
        if(null!=mCmdBaseReqWithData.getByteData() && mCmdBaseReqWithData.getByteDataLength() > 0 ){
            jsonStr = new String(mCmdBaseReqWithData.getByteData(),0,mCmdBaseReqWithData.getByteDataLength(),StandardCharsets.UTF_8);
        }
        L.d(TAG, "receive:"+jsonStr);
        // Nothing before the callback throws on its own, so this catch handles exceptions escaping
        // onReceiveSimilarSoundingWords, which become mProcessException and the failure code.
        if(jsonStr.length()>0){
            try {
                mPxcCallback.onReceiveSimilarSoundingWords(jsonStr);
            } catch (Exception e) {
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

    public static final int CMD = 0x10670;
}
