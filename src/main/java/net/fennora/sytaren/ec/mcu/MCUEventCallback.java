package net.fennora.sytaren.ec.mcu;

import net.fennora.sytaren.sdk_communication.M2P.MI_M2P_CLIENT_INFO;

/**
 * Events of the car's MCU for the host app.
 */
public interface MCUEventCallback {
    /**
     * info is the MCU's client info as the M2P message carries it.
     */
    void onReceiveMUCClientInfo(MI_M2P_CLIENT_INFO info);
}
