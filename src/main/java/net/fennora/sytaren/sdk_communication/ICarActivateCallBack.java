package net.fennora.sytaren.sdk_communication;

/**
 * The car's licence requests (activation of its head-unit id and serial number), raised by the
 * ECP_C2P_CHECK_CAR_UUID / REGISTER_CAR_UUID / DOWNLOAD_CAR_UUID_LICENSE / CHECK_SN commands.
 */
public interface ICarActivateCallBack {
    void onReceiveCheckCarUuid(String channel, String deviceId, String password, String mSpecial);

    void onReceiveRegisterCarUuid(String channel, String deviceId, String password, String mSpecial,
                                  String appVersionName);

    void onReceiveDownloadCarUuidLicense(String channel, String deviceId, String password, String mSpecial,
                                         String appVersionName, String sn);

    /**
     * Unlike the three uuid requests, this one carries no channel, device id or password.
     */
    void onReceiveCheckSn(String mSpecial, String sn);
}
