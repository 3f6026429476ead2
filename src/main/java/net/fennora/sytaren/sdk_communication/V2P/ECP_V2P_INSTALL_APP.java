/*
 * Passes the incoming payload, decoded as UTF-8, straight to the installApk callback and returns
 * 0.
 */
package net.fennora.sytaren.sdk_communication.V2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

public class ECP_V2P_INSTALL_APP extends ReceiveCmdProcessor {

    public ECP_V2P_INSTALL_APP(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        String param = "";
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            param = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d(TAG, "receive:" + param);
        // No parsing or emptiness check is done, so a command with no data calls installApk with
        // an empty string.
        mPxcCallback.installApk(param);
        return 0;
    }

    @Override
    public int getCMD() {
        return 0x01050018;
    }
}
