/*
 * Supplies the keys, legal-page URLs and a few switches for the Moto flavour, which
 * KeyConfig.preInit selects when Config.isMoto() is true. It builds on StandardParams and changes
 * only the members it overrides. Every other switch and value is inherited, so the Moto build
 * otherwise behaves like the standard one.
 */
package net.fennora.sytaren.config;

import net.fennora.sytaren.utils.Base64Encoder;

public class MotoParams extends StandardParams {
    /**
     * Decoded once, when the class is initialised, and the same string is returned on every
     * getBuglyAppId() call.
     */
    private static final String buglyAppId2 = Base64Encoder.decode("");

    /**
     * Type codes accepted by getH5Url; any other code yields null.
     */
    public static final int H5Page_URL_PRIVACY = 1;
    public static final int H5Page_URL_POLICY = 2;

    @Override
    public String getBuglyAppId() {
        return buglyAppId2;
    }

    /**
     * Unlike the other blank keys here, both push values are null rather than empty strings, so
     * callers must check for null.
     */
    @Override
    public String getPushXiaoMiId() {
        return null;
    }

    @Override
    public String getPushXiaoMiKey() {
        return null;
    }

    /**
     * The analytics and share keys for this flavour are all empty strings.
     */
    @Override
    public String getUMengAppKey() {
        return "";
    }

    @Override
    public String getUMengWxValue() {
        return "";
    }

    @Override
    public String getUMengWxKey() {
        return "";
    }

    @Override
    public String getUMengQQValue() {
        return "";
    }

    @Override
    public String getUMengQQkey() {
        return "";
    }

    @Override
    public String getUMengPushSecret() {
        return "";
    }

    @Override
    public String getQQMusicAppId() {
        return "YOUR_QQ_MUSIC_APP_ID";
    }

    @Override
    public String getQQMusicPrivateKey() {
        return "";
    }

    @Override
    public String getWeChatProductId() {
        return "YOUR_WECHAT_PRODUCT_ID";
    }

    @Override
    public String getUserAgreement() {
        return "http://storage.vendor.example/file/motofun/ad/UserAgreement.html";
    }

    @Override
    public String getUserPrivacyPolicy() {
        return "http://storage.vendor.example/file/motofun/ad/PrivacyPolicy.html";
    }

    /**
     * A fixed 1; KeyConfig passes it on only outside SDK mode.
     */
    @Override
    public int getNaviMode() {
        return 1;
    }

    @Override
    public String getXmlyKey() {
        return "";
    }

    @Override
    public String getXmlySecret() {
        return "";
    }

    @Override
    public String getSharedInformationManifestAddress() {
        return "https://storage.vendor.example/file/motofun/ad/sharedpersonallist.html";
    }

    @Override
    public String getCollectedInformationManifestAddress() {
        return "https://storage.vendor.example/file/motofun/ad/personallist.html";
    }

    @Override
    public String getPermissionRequestUsedAddress() {
        return "https://storage.vendor.example/file/motofun/ad/permission.html";
    }

    @Override
    public String getThreedSdkDirAddress() {
        return "https://storage.vendor.example/file/motofun/ad/sdkdirectory.html";
    }

    @Override
    public String getShareLogUrl() {
        return "http://storage.vendor.example/motor/LOGO.png";
    }

    @Override
    public String getPreventDisconnectSetting() {
        return "https://m.vendor.example/help/motor_abnormal_main?AppName=MotoFUN&Language=zh&model=";
    }

    /**
     * Maps the two type constants to their pages. For example, getH5Url(1) gives the
     * user-agreement page and getH5Url(3) gives null.
     */
    @Override
    public String getH5Url(int type) {
        String url = null;
        if (type == H5Page_URL_PRIVACY) {
            url = "http://storage.vendor.example/file/yps/UserAgreement.html";
        } else if (type == H5Page_URL_POLICY) {
            url = "http://storage.vendor.example/file/yps/PrivacyPolicy.html";
        }
        return url;
    }

    /**
     * KeyConfig reads this switch from params even in SDK mode, so the Moto flavour always reports
     * auto cruise as off.
     */
    @Override
    public boolean supportAutoCruise() {
        return false;
    }

    /**
     * Turned on for this flavour; KeyConfig uses it only outside SDK mode.
     */
    @Override
    public boolean supportWechatSendDestination() {
        return true;
    }
}
