/*
 * Sends the same display payload as the background command, built by the parent constructor and
 * sharing its static orientation state, but under its own command code.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

public class ECP_P2C_APPSTATUS_FOREGROUND extends ECP_P2C_APPSTATUS_BACKGROUND {
    public static final String TAG = "ECP_P2C_APPSTATUS_FOREGROUND";
    public static final int CMD = 0x00020020;

    public ECP_P2C_APPSTATUS_FOREGROUND(Context context, boolean enableAccessibility, boolean enableAOAHid, MirrorOverlayPos pos) {
        super(context, enableAccessibility, enableAOAHid, pos);
    }

    @Override
    public int getCMD() {
        return ECP_P2C_APPSTATUS_FOREGROUND.CMD;
    }
}
