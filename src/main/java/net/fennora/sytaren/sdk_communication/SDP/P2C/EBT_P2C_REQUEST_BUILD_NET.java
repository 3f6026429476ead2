package net.fennora.sytaren.sdk_communication.SDP.P2C;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * Asks the car over Bluetooth SDP how to build the link network; the reply is JSON with "status"
 * (see SdpBluetoothUtil's EBT_REQUEST_BUILD_NET_*) and, when the phone must join, the car's
 * "carNetDeviceInfo", "HUID", "HUName", "packagename", "channel" and "flavor".
 */
public class EBT_P2C_REQUEST_BUILD_NET extends SendCmdProcessor {

    public EBT_P2C_REQUEST_BUILD_NET(Context context) {
        super(context);
    }

    public String getResponse() {
        // Only the first getByteDataLength() bytes are reply data, and the buffer may be longer.
        // When the car sent nothing this returns "", never null.
        if (mCmdResp.getByteDataLength() > 0 && mCmdResp.getByteData() != null) {
            return new String(mCmdResp.getByteData(), 0, mCmdResp.getByteDataLength(), StandardCharsets.UTF_8);
        }
        return "";
    }

    @Override
    public int getCMD() {
        return 0x00080020;
    }
}
