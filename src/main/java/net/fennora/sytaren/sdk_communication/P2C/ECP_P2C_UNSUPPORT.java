package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * The answer to a command that no processor handles (type 0x80000010). It is itself a reply, so
 * none comes back.
 */
public class ECP_P2C_UNSUPPORT extends SendCmdProcessor {
    /**
     * The same type answers every unhandled command; the body says nothing about which command it
     * was.
     */
    public static final int CMD = 0x80000010;

    public ECP_P2C_UNSUPPORT(Context context) {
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
