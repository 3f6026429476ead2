package net.fennora.sytaren.sdk_communication.PXC;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * The answer to a command refused because the peer is not authorised (a processor result of
 * 0x80000004). It is itself a reply, so none comes back.
 */
public class ECP_PXC_AUTH_FAIL extends SendCmdProcessor {
    /**
     * The reply's own command type, which is not the same as the processor result 0x80000004 that
     * leads to it.
     */
    public static final int CMD = 0x80000030;

    public ECP_PXC_AUTH_FAIL(Context context) {
        super(context);
    }

    /**
     * This is itself a reply, so it asks for no response processing.
     */
    @Override
    public ResponseExecute getResponseProcessType() {
        return ResponseExecute.None;
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
