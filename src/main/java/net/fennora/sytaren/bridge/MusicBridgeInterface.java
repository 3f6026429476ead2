/*
 * Single event telling the music module whether Bluetooth is connected.
 */
package net.fennora.sytaren.bridge;


/**
 * 音乐模块事件
 */
public interface MusicBridgeInterface {

    void onBluetoothStateChanged(boolean connected);
}
