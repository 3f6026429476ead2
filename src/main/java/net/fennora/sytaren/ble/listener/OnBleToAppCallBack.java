package net.fennora.sytaren.ble.listener;

import java.util.HashMap;

/**
 * What the HUD sends to the app: raw bytes, vehicle commands and vehicle values (id to value).
 */
public interface OnBleToAppCallBack {
    void onRawData(byte[] data);

    void onPacketCommand(byte command);

    /**
     * Each map holds id bytes with their values, like those from PacketVANRealtimeRequest.getInfo.
     */
    void onChanged(HashMap<Byte, Integer> info);
}
