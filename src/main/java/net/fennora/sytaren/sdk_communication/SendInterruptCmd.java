package net.fennora.sytaren.sdk_communication;

import android.content.Context;

/**
 * The marker that ReverseServerCtrlExecuteConnection.quit() queues to wake the sending loop. Its
 * command -1 is never sent.
 */
class SendInterruptCmd extends SendCmdProcessor {

    SendInterruptCmd(Context context) {
        super(context);
    }

    @Override
    public int getCMD() {
        // Negative, so it differs from every command code shown, all of which are positive.
        return -1;
    }
}
