package net.fennora.sytaren.sdk_communication.SDP.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * Tells the car over Bluetooth SDP that the phone has joined the network the car offered.
 */
public class EBT_P2C_NOTIFY_BUILD_NET_FINISH extends SendCmdProcessor {

    public EBT_P2C_NOTIFY_BUILD_NET_FINISH(Context context) {
        super(context);
    }

    @Override
    public int getCMD() {
        // This class sets no payload of its own and only carries the command.
        return 0x00080030;
    }
}
