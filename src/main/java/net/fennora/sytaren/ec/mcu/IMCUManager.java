/*
 * Read access to MCU client info and to typed values keyed by EPMInstDataEnum, plus registration
 * of a single event callback.
 */
package net.fennora.sytaren.ec.mcu;

import com.fennora.epsdk.EPMInstDataEnum;

import net.fennora.sytaren.sdk_communication.M2P.MI_M2P_CLIENT_INFO;

public interface IMCUManager {
    MI_M2P_CLIENT_INFO getClientInfo();

    double getDouble(EPMInstDataEnum key);

    int getInt(EPMInstDataEnum key);

    long getLong(EPMInstDataEnum key);

    String getString(EPMInstDataEnum key);

    void setMCUEventCallback(MCUEventCallback callback);
}
