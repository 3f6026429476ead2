package net.fennora.sytaren.common.httpapi.model;

/**
 * Data of the PSN login, device and order-list calls: the device id.
 */
public class LoginconnActivityModel {
    /**
     * Only field; the action itself goes in PsnFennoraActiveRequest.action_name.
     */
    public String device_id;
}
