/*
 * Keeps the latest MCU client info and forwards it to one registered callback. Typed lookups are
 * delegated to the static EPMInstDataSet. The EPSDK lifecycle follows MCU connection changes, and
 * incoming MXC data is handed to EPSDK for parsing.
 */
package net.fennora.sytaren.ec.mcu;

import com.fennora.epsdk.EPMInstDataEnum;
import com.fennora.epsdk.EPMInstDataSet;
import com.fennora.epsdk.EPSDK;

import net.fennora.sytaren.sdk_communication.M2P.MI_M2P_CLIENT_INFO;

/**
 * MCU渠道管理器
 */
public class MCUManager implements IMCUManager {

    private MI_M2P_CLIENT_INFO clientInfo;

    private MCUEventCallback eventCallback;


    @Override
    public MI_M2P_CLIENT_INFO getClientInfo() {
        return clientInfo;
    }


    @Override
    public double getDouble(EPMInstDataEnum key) {
        return EPMInstDataSet.getDouble(key);
    }


    @Override
    public int getInt(EPMInstDataEnum key) {
        return EPMInstDataSet.getInt(key);
    }

    @Override
    public long getLong(EPMInstDataEnum key) {
        return EPMInstDataSet.getLong(key);
    }

    @Override
    public String getString(EPMInstDataEnum key) {
        return EPMInstDataSet.getString(key);
    }

    /**
     * Stores the info before notifying, so getClientInfo called from inside the callback already
     * returns the new value. Until the first call, getClientInfo returns null.
     */
    public void onReceiveClientInfo(MI_M2P_CLIENT_INFO info) {
        clientInfo = info;
        MCUEventCallback callback = eventCallback;
        if (callback != null) {
            callback.onReceiveMUCClientInfo(info);
        }
    }

    public void onReceiveMCUConnectStatusChanged(boolean isConnected) {
        // Each call acts on its own flag with no record of the previous state, so two true calls
        // in a row initialize EPSDK twice.
        if(isConnected) {
            EPSDK.getInstance().initialize();
        } else {
            EPSDK.getInstance().destory();
        }
    }

    public void onReceiveMCUUploadMXCData(byte[] mcuData) {
        // The whole array is passed with its full length; a null array throws NullPointerException
        // when its length is read.
        EPSDK.getInstance().parseMInstBaseInfo(mcuData, mcuData.length);
    }

    public void onReceiveMCUUploadTyrePress(byte[] mcuData) {

    }

    @Override
    public void setMCUEventCallback(MCUEventCallback callback) {
        eventCallback = callback;
    }
}
