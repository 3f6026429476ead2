package net.fennora.sytaren.ble.listener;

import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;

/**
 * Data of the connected tyre pressure box.
 */
public interface OnTPMSListener {
    void onTyreDataChanged(ITPMSDevice device);

    void onTyreStudySuccess(ITPMSDevice device);

    void onTyreChange(boolean hasTpms);
}
