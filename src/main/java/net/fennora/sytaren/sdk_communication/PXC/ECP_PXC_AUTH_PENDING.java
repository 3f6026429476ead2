package net.fennora.sytaren.sdk_communication.PXC;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * The answer to a command that waits for the user to authorise the peer (a processor result of
 * 0x80000005). It is itself a reply, so none comes back.
 */
public class ECP_PXC_AUTH_PENDING extends SendCmdProcessor {
    /**
     * The reply's own command type, which is not the same as the processor result 0x80000005 that
     * leads to it.
     */
    public static final int CMD = 0x80000040;

    public ECP_PXC_AUTH_PENDING(Context context) {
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
