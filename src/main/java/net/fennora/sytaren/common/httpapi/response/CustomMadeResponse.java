/*
 * Wraps the customization payload from a server response: a list of named switches, portrait app
 * entries and logo info. Most query methods look up one switch by name through isSwitchOpen or
 * getSwitchValue, each with a per-feature default used when the switch is absent. Several features
 * also consult build and SDK configuration (Config, KeyConfig) and the navigation bridge before
 * the switches, and getHomePageMode combines saved launcher preferences with these to pick a home
 * page layout.
 */
package net.fennora.sytaren.common.httpapi.response;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.httpapi.model.CustomSwitch;
import net.fennora.sytaren.common.httpapi.model.LogoInfo;
import net.fennora.sytaren.common.httpapi.model.PortAppInfo;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.LauncherUtils;
import net.fennora.sytaren.utils.SpUtil;

public class CustomMadeResponse {
    public static final boolean DEFAULT_TRUE = true;
    public static final boolean DEFAULT_FALSE = false;

    /**
     * Key constants are matched exactly against each CustomSwitch's switch name.
     */
    public static final String KEY_SUPPORT_NAVI = "navi";
    public static final String KEY_SUPPORT_MODE = "mode";
    private static final String KEY_SPEECH_FEATURE = "speechFeature";
    private static final String KEY_MIRROR_LANDSCAPE = "mirrorLandscape";
    public static final String  KEY_DESKTOP_LOGO= "desktop_icon";
    public static final String  KEY_SIDEBAR= "sidebar";
    public static final String  KEY_TALKIE= "talkie";
    public static final String  KEY_SHOW_WEATHER= "weatherShow";
    public static final String  KEY_SHOW_GAME= "gameShow";
    public static final String  KEY_SHOW_BROWSE= "webBrowser";
    public static final String  KEY_FISHING_GAME= "fishingGame";
    public static final String  KEY_TOP_BANNER= "topBanner";
    public static final String  KEY_DISCLAIMERURL= "disclaimerUrl";
    public static final String DEFAULT_URL_TWINSAPCE = "https://static.example/file/twinspace/disclaimers.html";
    public static final String KEY_WAKE_UP_WORD = "wakeUpWord";
    /**
     * A switch counts as open only when its value is exactly this string.
     */
    public static final String SWITCH_OPEN = "1";
    public static final String BLUETOOTH_AUTO_START = "bluetoothConnection";
    public static final String WIFI_CONTROLLER_NOTICE = "wifiController";
    public static final String BLUETOOTH_NOTICE = "bluetoothNotice";
    public static final String JOVI_CARD = "joviCard";
    public static final String THIRD_PARTY_LANDSCAPE = "thirdPartyLandscape";
    public static final String WECHAT_NOTICE = "weChat";
    public static final String WECHAT_VOICE = "weChatVoice";
    private static final String KEY_TWIN_SPACE = "twinSpace";
    public static final String KEY_SUB_TOP_BANNER = "subTopBanner";
    public static final String KEY_POLYMERIZE = "polymerize";
    public static final String KEY_QUIT_MIRROR = "quitMirror";
    public static final String FORCE_LANDSCAPE = "forceLandscape";

    private List<CustomSwitch> customer_settings;
    private List<PortAppInfo> portrait_applications;
    private LogoInfo logo_info;


    private int getHomePageTypeByConfig() {
        return KeyConfig.sdkConfig().getHomePageType();
    }


    public List<CustomSwitch> getCustomer_settings() {
        return customer_settings;
    }

    /**
     * Returns 0 for any Activity context. In SDK builds the mode is the saved launcher mode if the
     * user changed the home page, otherwise the configured type; configured type 0, or -1 with no
     * user change, forces 0. Example: configMode -1, user changed, saved mode 1, navigation off
     * gives 1 downgraded to 2. Other builds return 0 when the polymerize switch is off and
     * otherwise start from mode 1.
     */
    public int getHomePageMode(Context context) {
        if (context instanceof Activity) {
            return 0;
        }
        if (Config.isSdk()) {
            boolean homePageChanged = SpUtil.getBoolean(context, "sp_setting_launcher_change", false);
            int orderMode = LauncherUtils.getInstance().getCurrentMode(context);
            int configMode = getHomePageTypeByConfig();
            int mode = homePageChanged ? orderMode : configMode;
            // 模式 1 需要导航支持，否则切换为模式 2
            if (mode == 1 && !supportNavi()) {
                mode = 2;
            }
            // The override check uses configMode, so a user change cannot re-enable the home page
            // when the configured type is 0.
            return (configMode == 0 || (configMode == -1 && !homePageChanged)) ? 0 : mode;
        } else {
            boolean homePageChanged = SpUtil.getBoolean(context, "sp_setting_launcher_change", false);
            int orderMode = LauncherUtils.getInstance().getCurrentMode(context);
            boolean isPolymerize = isSwitchOpen(KEY_POLYMERIZE, DEFAULT_TRUE);
            if (isPolymerize) {
                int mode = homePageChanged ? orderMode : 1;
                if (mode == 1 && !supportNavi()) {
                    mode = 2;
                }
                // WL 渠道：非导航模式时切换为 0 模式，模式 2 切换为模式 1
                if(ChannelUtil.isWLChannel(context)) {
                    boolean isWlHome2 = (mode == 2);
                    // supportNavi is evaluated again here, so without navigation the earlier
                    // downgrade to 2 is discarded and 0 is returned; the result on this channel is
                    // therefore never 2.
                    if (!supportNavi()) {
                        return 0;
                    }
                    return isWlHome2 ? 1 : mode;
                }
                return mode;
            }
            return 0;
        }
    }

    /**
     * Returns the disclaimer URL switch value, or the built-in default when the switch is absent
     * or empty.
     */
    public String getKeyDisclaimerurl() {
       return getSwitchValue(KEY_DISCLAIMERURL, CustomMadeResponse.DEFAULT_URL_TWINSAPCE);
    }

    public LogoInfo getLogo_info() {
        return logo_info;
    }

    public List<PortAppInfo> getPortrait_applications() {
        return portrait_applications;
    }

    public String getSwitchValue(String switchName, String defaultVal) {
        String result = defaultVal;
        boolean isReturn = false;
        // Only the first entry whose name matches is considered; a later duplicate with a value is
        // never reached because the loop breaks even on an empty value.
        if (customer_settings != null && !TextUtils.isEmpty(switchName)) {
            for (CustomSwitch cs : customer_settings) {
                if (cs != null && switchName.equals(cs.getSwitch_name())) {
                    // A matched entry with a null or empty value gives the default.
                    if (TextUtils.isEmpty(cs.getSwitch_value())) {
                        break;
                    }
                    result = cs.getSwitch_value();
                    isReturn = true;
                    break;
                }
            }
        }
        if (isReturn) {
            return result;
        }
        return defaultVal;
    }

    public boolean isAutoStartOpen() { return isSwitchOpen(BLUETOOTH_AUTO_START, DEFAULT_FALSE); }
    public boolean isForceLandscapeSwitchOpen() { return isSwitchOpen(FORCE_LANDSCAPE, DEFAULT_FALSE); }
    public boolean isBlueToothSwitchOpen() { return isSwitchOpen(BLUETOOTH_NOTICE, DEFAULT_TRUE); }
    public boolean isGameOpen() { return isSwitchOpen(KEY_SHOW_GAME, DEFAULT_FALSE); }
    public boolean isJoviCardOpen(){ return isSwitchOpen(JOVI_CARD, DEFAULT_FALSE); }
    /**
     * Kept for callers but always returns false; isPolymerize2 derives the answer from
     * getHomePageMode.
     */
    @Deprecated
    public boolean isPolymerize(Context context){ return false; }
    public boolean isPolymerize2(Context context){ return getHomePageMode(context) != 0; }
    public boolean isSpeechFeatureOpen() { return isSwitchOpen(KEY_SPEECH_FEATURE, DEFAULT_TRUE); }
    /**
     * The first entry with a matching name decides: value "1" gives true and any other value,
     * including null or "true", gives false without falling back to the default. The default
     * applies only when the list is null, the name is empty, or no entry matches; e.g. an entry
     * (talkie, "0") makes isSwitchOpen(talkie, true) false.
     */
    public boolean isSwitchOpen(String switchName, boolean defaultVal) {
        boolean result = defaultVal;
        boolean isReturn = false;
        if (customer_settings != null && !TextUtils.isEmpty(switchName)) {
            for (CustomSwitch cs : customer_settings) {
                if (cs != null && switchName.equals(cs.getSwitch_name())) {
                    result = (SWITCH_OPEN).equals(cs.getSwitch_value());
                    isReturn = true;
                    break;
                }
            }
        }
        if (isReturn) {
            return result;
        }
        return defaultVal;
    }
    /**
     * With navigation, Ford builds never get talkie and others read the switch, defaulting to
     * Config.isStand(). Without navigation only SDK builds can return true, when KeyConfig enables
     * talkie or enables groups with a non-null talkie project.
     */
    public boolean isTalkie() {
        // 带导航情况判断
        if (supportNavi()) {
            // ford 不支持群组(对讲)功能
            if(Config.isFord())
                return false;
           return isSwitchOpen(KEY_TALKIE, Config.isStand());
        }
        // 不带导航情况判断
        if (Config.isSdk()) {
            if(KeyConfig.get().supportTalkie() || (KeyConfig.sdkConfig().supportGroup() && KeyConfig.sdkConfig().getTalkieProject() != null)){
                return true;
            }
        }
        return false;
    }
    public boolean isThirdPartyLandscape() { return isSwitchOpen(THIRD_PARTY_LANDSCAPE, false); }
    public boolean isTwinSpaceOpen(){ return isSwitchOpen(KEY_TWIN_SPACE, DEFAULT_FALSE); }

    /**
     * 微信开关
     */
    public boolean isWeChatSwitchOpen() {
        return isSwitchOpen(WECHAT_NOTICE, DEFAULT_FALSE);
    }

    /**
     * 微信语音开关
     */
    public boolean isWeChatVoiceOpen() {
        return isSwitchOpen(WECHAT_VOICE, DEFAULT_FALSE);
    }

    public boolean isWeatherOpen(){ return isSwitchOpen(KEY_SHOW_WEATHER, DEFAULT_FALSE); }

    public boolean isQuitMirrorOpen() { return isSwitchOpen(KEY_QUIT_MIRROR, DEFAULT_FALSE); }

    public boolean isWifiControllerSwitchOpen() {
        return isSwitchOpen(WIFI_CONTROLLER_NOTICE, DEFAULT_FALSE);
    }

    public void setCustomer_settings(List<CustomSwitch> customer_settings) {
        this.customer_settings = customer_settings;
    }

    public void setLogo_info(LogoInfo logo_info) {
        this.logo_info = logo_info;
    }

    public void setPortrait_applications(List<PortAppInfo> portrait_applications) {
        this.portrait_applications = portrait_applications;
    }

    /**
     * Moto-type builds and non-Activity contexts always show the back-home control; for an
     * Activity it is the inverse of showSideBar, so in a non-SDK build without the grid page an
     * Activity gets true from showSideBar and false here.
     */
    public boolean showNaviBackHome(Context context) {
        if (Config.isMotorGy() || Config.isMotoOrEasyRide()) {
            return true;
        }
        if (!(context instanceof Activity)) {
            return true;
        }
        return !showSideBar(context);
    }

    /**
     * Checks in order: the grid-page build disables the sidebar, SDK builds follow KeyConfig, an
     * Activity context always shows it, and otherwise the sidebar switch decides, defaulting to
     * open.
     */
    public boolean showSideBar(Context context) {
        if(Config.supportVmGongGePage())
            return false;

        if (Config.isSdk()) {
            return KeyConfig.get().supportCarSlideBar();
        }
        boolean isHomePage = context instanceof Activity;
        if (isHomePage) {
            return true;
        }
        return isSwitchOpen(KEY_SIDEBAR, DEFAULT_TRUE);
    }

    public boolean showSubTopBanner() {
        return isSwitchOpen(KEY_SUB_TOP_BANNER, false);
    }

    /**
     * The top banner defaults to shown when the switch is absent, unlike the sub banner, which
     * defaults to hidden.
     */
    public boolean showTopBanner() {
        return  isSwitchOpen(KEY_TOP_BANNER,true);
    }

    /**
     * SDK builds use KeyConfig only and ignore the browser switch; others use the switch,
     * defaulting to closed.
     */
    public boolean supportBrowse(){
        if (Config.isSdk()) {
            return KeyConfig.get().supportBrowser();
        }
        return isSwitchOpen(KEY_SHOW_BROWSE,DEFAULT_FALSE);
    }

    public boolean supportFishingGame() {
        return isSwitchOpen(KEY_FISHING_GAME,DEFAULT_FALSE);
    }

    public boolean supportMirrorLandScape() {
        return isSwitchOpen(KEY_MIRROR_LANDSCAPE, DEFAULT_TRUE);
    }

    public boolean supportMode() {
        return isSwitchOpen(KEY_SUPPORT_MODE, DEFAULT_FALSE);
    }

    /**
     * All gates must pass: in SDK builds KeyConfig must allow navigation, the navigation bridge
     * must enable it, and then the navi switch decides, defaulting to true. getHomePageMode and
     * isTalkie depend on this result.
     */
    public boolean supportNavi() {
        if (Config.isSdk()) {
            if (!KeyConfig.get().supportNavi()) {
                return false;
            }
        }
        if (NaviBridge.getImpl().enableNavi()) {
            // The log line evaluates the switch a second time; the returned value comes from the
            // next call.
            L.d("CustomMadeResponse","supportNavi: " + isSwitchOpen(KEY_SUPPORT_NAVI, DEFAULT_TRUE));
            return isSwitchOpen(KEY_SUPPORT_NAVI, DEFAULT_TRUE);
        }
        return false;
    }

    /**
     * Gated by the navigation bridge's weather flag; then SDK builds follow KeyConfig, neutral
     * builds read the weather switch defaulting to closed, and other builds default to open.
     * isWeatherOpen reads the same switch with no gate and a closed default.
     */
    public boolean supportWeather() {
        boolean support = false;
        if (NaviBridge.getImpl().enableWeather()) {
            if (Config.isSdk()) {
                support = KeyConfig.get().supportWeather();
            } else if (Config.isNeutral()) {
                support = isSwitchOpen(KEY_SHOW_WEATHER, DEFAULT_FALSE);
            } else {
                support = isSwitchOpen(KEY_SHOW_WEATHER, DEFAULT_TRUE);
            }
        }
        return support;
    }
}
