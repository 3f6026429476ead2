/*
 * Supplies one fixed build configuration by overriding every KeyParams query with a constant
 * feature flag, integer, address or key. Callers ask it which screens and services to enable and
 * which addresses to open, and the answers never change at runtime. The key getters return static
 * fields that are computed once, when the class is initialized, by passing strings through
 * Base64Encoder.decode. getQQMusicScheme is the one method that reads runtime state: it looks up
 * the app's manifest meta-data through the MainApplication instance. supportFunction and
 * supportConnect return their argument unchanged, so the caller's default decides.
 */
package net.fennora.sytaren.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.Base64Encoder;

public class StandardParams extends KeyParams {
    /**
     * These fields are initialized once, in declaration order, when the class loads. Each getter
     * then returns the same String instance on every call and never decodes again.
     */
    private static final String xmlyKey = Base64Encoder.decode("");
    private static final String xmlySecret = Base64Encoder.decode("");
    private static final String uMengWxKey = Base64Encoder.decode("");
    private static final String uMengWxValue = Base64Encoder.decode("");
    private static final String uMengQQkey = Base64Encoder.decode("");
    private static final String uMengQQValue = Base64Encoder.decode("");
    private static final String uMengAppKey = Base64Encoder.decode("");
    private static final String uMengPushSecret = Base64Encoder.decode("");
    private static final String buglyAppId = Base64Encoder.decode("");

    @Override
    public boolean supportSettingTheme() {
        return true;
    }

    @Override
    public boolean supportSettingWallpaper() {
        return true;
    }

    @Override
    public boolean supportMainTitle() {
        return false;
    }

    /**
     * Passing defaultValue straight back leaves the caller's fallback in force. A call such as
     * supportFunction(3) returns 3.
     */
    @Override
    public int supportFunction(int defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean supportThirdApp() {
        return true;
    }

    @Override
    public boolean supportBluetoothShade() {
        return true;
    }

    @Override
    public boolean supportStandardBluetoothEc() {
        return false;
    }

    @Override
    public boolean supportWechatSendDestination() {
        return true;
    }

    @Override
    public boolean supportExitNaviWhenDisconnectEc() {
        return false;
    }

    @Override
    public boolean supportDisconnection() {
        return false;
    }

    @Override
    public boolean supportAntiDisconnection() {
        return false;
    }

    @Override
    public boolean supportLogin() {
        return true;
    }

    @Override
    public String getUserAgreement() {
        return "https://store.vendor.example/file/easydriveassistant/UserAgreement.html";
    }

    @Override
    public String getUserPrivacyPolicy() {
        return "https://store.vendor.example/file/easydriveassistant/PrivacyPolicy.html";
    }

    /**
     * Methods that return an empty string here, and the empty key getters below, report no value.
     * Callers must check for emptiness rather than null.
     */
    @Override
    public String getMemberAgreement() {
        return "";
    }

    @Override
    public String getThreedSdkDirAddress() {
        return "https://store.vendor.example/file/easydriveassistant/sdkdirectory.html";
    }

    @Override
    public String getCollectedInformationManifestAddress() {
        return "https://store.vendor.example/file/easydriveassistant/personallist.html";
    }

    @Override
    public String getSharedInformationManifestAddress() {
        return "https://store.vendor.example/file/easydriveassistant/sharedpersonallist.html";
    }

    @Override
    public String getPermissionRequestUsedAddress() {
        return "https://store.vendor.example/file/easydriveassistant/permission.html";
    }

    @Override
    public boolean supportCarCustomTheme() {
        return false;
    }

    @Override
    public String getXProject() {
        return "";
    }

    @Override
    public boolean supportMotoHome() {
        return false;
    }

    @Override
    public String getPreventDisconnectSetting() {
        return "";
    }

    @Override
    public boolean supportNiMessageNotice() {
        return true;
    }

    @Override
    public String getPushXiaoMiId() {
        return "";
    }

    @Override
    public String getPushXiaoMiKey() {
        return "";
    }

    /**
     * Same pass-through as supportFunction: the caller's defaultValue is the result.
     */
    @Override
    public int supportConnect(int defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean isFullConnect() {
        return false;
    }

    @Override
    public boolean isShowPoiSelectOnNi() {
        return false;
    }

    @Override
    public String getWeChatProductId() {
        return "";
    }

    /**
     * The getters from here to getUMengPushSecret return the static fields decoded at class
     * initialization, not fresh decodes.
     */
    @Override
    public String getUMengWxKey() {
        return uMengWxKey;
    }

    @Override
    public String getUMengWxValue() {
        return uMengWxValue;
    }

    @Override
    public String getUMengQQkey() {
        return uMengQQkey;
    }

    @Override
    public String getUMengQQValue() {
        return uMengQQValue;
    }

    @Override
    public String getUMengAppKey() {
        return uMengAppKey;
    }

    @Override
    public String getUMengPushSecret() {
        return uMengPushSecret;
    }

    @Override
    public boolean supportCarStatusBar() {
        return true;
    }

    @Override
    public boolean supportBluetoothVoice() {
        return false;
    }

    @Override
    public boolean supportBrowser() {
        return false;
    }

    @Override
    public boolean supportAboutPage() {
        return true;
    }

    @Override
    public boolean supportHUD() {
        return true;
    }

    @Override
    public boolean supportNavi() {
        return true;
    }

    @Override
    public boolean supportTelephone() {
        return true;
    }

    @Override
    public boolean supportPhoneStatusBarBack() {
        return false;
    }

    @Override
    public boolean supportTrueMirrorMode() {
        return false;
    }

    @Override
    public boolean supportQQMusic() {
        return true;
    }

    @Override
    public boolean supportXMLY() {
        return true;
    }

    @Override
    public boolean supportEcSetting() {
        return true;
    }

    @Override
    public boolean supportReadPhoneStatePermission() {
        return true;
    }

    @Override
    public boolean supportUseHelp() {
        return true;
    }

    @Override
    public boolean supportNetShare() {
        return true;
    }

    @Override
    public boolean supportAutoCruise() {
        return true;
    }

    @Override
    public boolean supportAutoAimless() {
        return true;
    }

    @Override
    public boolean supportCarSlideBar() {
        return true;
    }

    @Override
    public boolean supportScreenMirror() {
        return true;
    }

    @Override
    public boolean supportWakeUp() {
        return false;
    }

    /**
     * Kept on one line, but it behaves like the other flags: it always answers false.
     */
    @Override
    public boolean supportWakeUpViaPhoneMic() {return false;}

    @Override
    public boolean supportQuitMirror() {
        return false;
    }

    @Override
    public boolean supportTalkie() {
        return true;
    }

    @Override
    public boolean supportLocalMusic() {
        return true;
    }

    /**
     * supportNaviMode and getNaviMode both return the constant 1, independent of any input or
     * state.
     */
    @Override
    public int supportNaviMode() {
        return 1;
    }

    @Override
    public int getNaviMode() {
        return 1;
    }

    @Override
    public boolean supportPhoneSpeech() {
        return true;
    }

    @Override
    public boolean supportTouchTips() {
        return true;
    }

    @Override
    public boolean supportLockscreenFloating() {
        return true;
    }

    /**
     * Like the other key getters, getXmlyKey, getXmlySecret and getBuglyAppId return the static
     * fields set at class load.
     */
    @Override
    public String getXmlyKey() {
        return xmlyKey;
    }

    @Override
    public String getXmlySecret() {
        return xmlySecret;
    }

    @Override
    public String getBuglyAppId() {
        return buglyAppId;
    }

    /**
     * Builds the scheme from the manifest meta-data entry SCHEME_QQ_MUSIC. It returns an empty
     * string whenever the entry is absent or empty, or the package lookup fails.
     */
    @Override
    public String getQQMusicScheme() {
        try {
            // MainApplication.getInstance() must already be set, since its package manager and
            // package name drive the lookup.
            Context context = MainApplication.getInstance();
            // 128 is the value of PackageManager.GET_META_DATA. Without that flag the returned
            // ApplicationInfo would carry no metaData bundle to read.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            String qqmusicScheme = applicationInfo.metaData.getString("SCHEME_QQ_MUSIC");
            if (qqmusicScheme != null && qqmusicScheme.length() > 0) {
                return String.format("%s://vendor", qqmusicScheme);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String getQQMusicAppId() {
        return "";
    }

    @Override
    public String getQQMusicPrivateKey() {
        return "";
    }

    @Override
    public String getQQMusicPublicKey() {
        return "";
    }

    @Override
    public boolean supportOtaUpdateAllOnly() {
        return false;
    }

    /**
     * Returns null for every index, so callers must handle a null address.
     */
    @Override
    public String getH5Url(int index) {
        return null;
    }

    @Override
    public boolean supportWeather() {
        return true;
    }

    @Override
    public String getShareLogUrl() {
        return "http://down.vendor.example/logo.png";
    }
}
