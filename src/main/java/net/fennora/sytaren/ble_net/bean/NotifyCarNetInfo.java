package net.fennora.sytaren.ble_net.bean;

/**
 * The car's addresses on the shared network, as net.fennora.sytaren.ble.bean.NotifyCarNetInfo.
 */
public class NotifyCarNetInfo extends net.fennora.sytaren.ble.bean.NotifyCarNetInfo {
}
