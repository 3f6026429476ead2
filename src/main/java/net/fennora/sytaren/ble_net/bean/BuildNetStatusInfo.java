package net.fennora.sytaren.ble_net.bean;

/**
 * The car's build-net request, as net.fennora.sytaren.ble.bean.BuildNetStatusInfo.
 */
public class BuildNetStatusInfo extends net.fennora.sytaren.ble.bean.BuildNetStatusInfo {
}
