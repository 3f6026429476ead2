/*
 * Handles an incoming setting change. The payload is decoded as UTF-8 JSON, and its auto_start_vm
 * flag is written through SpUtil, the same preference that ECP_V2P_VM_INFO reads back when it
 * answers.
 */
package net.fennora.sytaren.sdk_communication.V2P;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONObject;

public class ECP_V2P_CHANGE_SETTING extends ReceiveCmdProcessor {

    public ECP_V2P_CHANGE_SETTING(IPxcCallback callback) {
        super(callback);
    }
    //auto_start_vm
    @Override
    protected int process() {
        // Stays empty when the data is null or zero length, so parsing is skipped and nothing is
        // stored.
        String param = "";
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            param = new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(), StandardCharsets.UTF_8);
        }
        L.d(TAG, "receive:" + param);
        if (param.length() > 0) {
            try {
                JSONObject config = new JSONObject(param);
                // A missing or non-boolean key yields false, so a payload of {} turns the setting
                // off.
                boolean enable = config.optBoolean("auto_start_vm", false);
                SpUtil.setDefaultLaunchVirtualMachine(mContext, enable);
            } catch (Throwable t) {
                L.e(TAG, t);
            }
        }
        return 0;
    }

    @Override
    public int getCMD() {
        return 0x01050014;
    }
}
