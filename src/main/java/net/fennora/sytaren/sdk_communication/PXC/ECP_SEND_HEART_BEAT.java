package net.fennora.sytaren.sdk_communication.PXC;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * The phone's heartbeat on the reverse connection; the peer answers with an empty reply.
 */
public class ECP_SEND_HEART_BEAT extends SendCmdProcessor {
    /**
     * Unlike the reply classes, this keeps the default response handling, because the peer answers
     * it.
     */
    public static final int CMD = 0x00020FF0;

    public ECP_SEND_HEART_BEAT(Context context) {
        super(context);
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
