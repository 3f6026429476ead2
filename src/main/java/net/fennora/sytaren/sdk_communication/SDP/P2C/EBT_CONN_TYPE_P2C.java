package net.fennora.sytaren.sdk_communication.SDP.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * Opens the phone-to-car exchange on the Bluetooth SDP link; the car answers with 0x00080001.
 */
public class EBT_CONN_TYPE_P2C extends SendCmdProcessor {

    public EBT_CONN_TYPE_P2C(Context context) {
        super(context);
    }

    @Override
    public int getCMD() {
        // Phone-to-car SDP codes shown here are 0x00080000 open, 0x10 client info, 0x20 request,
        // 0x30 finish.
        return 0x00080000;
    }
}
