/*
 * Collects endpoint names and request, field and preference keys for the HTTP layer, and builds
 * help-page and web URLs from the environment bases returned by Config.get().getEnvironment().
 * Most URL builders pick a path by project flags on Config (isMoto, isFord, isLHU, isStand,
 * isNeutral, isSdk). In places they append query parameters for device brand and model, supported
 * connection types, language, theme or projection type. The class keeps no state of its own, so
 * every builder reads the current configuration, device and locale on each call and its result
 * follows those.
 */
package net.fennora.sytaren.common.httpapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeType;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.PhoneBrandUtil;

public final class HttpConstants {
    /**
     * Endpoint and action names as sent to the server; the string values, not the constant names,
     * are what the server receives.
     */
    public static final String LOGIN = "login";
    public static final String COVER_BINDING = "cover-binding";
    public static final String EDIT_USER_INFO = "edit-user-info";
    public static final String BINDING_3RD = "binding-3rd";
    public static final String RELEASE_3RD = "release-3rd";
    public static final String OVERSEA_BLACK = "oversea-black-app";
    public static final String OVERSEA_CUSTOM_MADE = "oversea-custom-made-app";
    public static final String SEND_SMS_PASSWORD = "send-sms-password";
    public static final String SEND_SMS_PASSWORD_GY = "send-captcha";


    // login by
    public static final String LOGIN_BY_360 = "QIHU";
    public static final String LOGIN_BY_QQ = "QQ";
    public static final String LOGIN_BY_WECHAT = "WECHAT";
    public static final String LOGIN_BY_PHONE = "PHONE";

    // 服务在线链接
    public static final String SERVICE_ONLINE = "http://www.vendor.example/jump/qiyuhelpForClient";
    // 支付功能
    public static final String PAY_FUN = "pay-function";

    // user_info
    public static final String TOKEN = "X-TOKEN";
    /**
     * TOKEN holds the X-TOKEN header name, while the keys after it are lower snake-case field
     * names.
     */
    public static final String SIGN = "sign";
    public static final String USER_ID = "user_id";
    // my_car
    public static final String NICK_NAME = "nick_name";
    public static final String GENDER = "gender";
    public static final String BIRTH_YEAR = "birth_year";
    public static final String AVATAR_WECHAT = "wechat_avatar";
    public static final String AVATAR_QQ = "qq_avatar";
    public static final String AVATAR_360 = "avatar_360";
    public static final String AVATAR = "avatar";
    public static final String OPEN_ID_WECHAT = "wechat_open_id";
    public static final String OPEN_ID_QQ = "qq_open_id";
    public static final String OPEN_ID_360 = "open_id_360";
    public static final String MY_CAR = "my_car";
    public static final String TOTAL_REPORT = "total_report";
    // 升级界面
    public static final String LEVEL = "level";
    public static final String BEFORE_LEVEL = "before_level";
    public static final String AFTER_LEVEL = "after_level";
    public static final String INTEGRAL = "integral";
    public static final String BEFORE_CREDITS = "before_credits";
    public static final String AFTER_CREDITS = "after_credits";
    public static final String BEFORE_EXPERIENCE = "before_experience";
    public static final String AFTER_EXPERIENCE = "after_experience";
    public static final String UPGRADE_LEVEL = "upgrade_level";
    public static final String UPGRADE_CREDIT = "upgrade_credit";
    public static final String UPGRADE_EXP = "upgrade_exp";
    public static final String SP_ACCOUNT_360 = "account_360";
    public static final String KEY_ACCESS_TOKEN = "access_token_360";
    public static final String KEY_EXPIRE = "expire_360";

    // 系统个人信息一级界面数据刷新
    public static final String SYSTEM_PERSONAL_DETAILS_REFRESH = "system_personal_details_refresh";

    // -----------------------消息中心URL-----------------------------
    public static final String MESSAGE_CENTER_NOT_READ = "cms/hasNewCms";
    public static final String MESSAGE_CENTER_DETAIL_INFO = "cms/list";

    // -----------------------端口防错检测助手开头---------------------
    public static String getPreventErrorHelpUrl() {
        // Built on the help base from getUrlHelp, not the page base that most builders below use;
        // a help base <help> gives <help>/help/motor_abnormal_main.
        return String.format("%s/help/motor_abnormal_main", Config.get().getEnvironment().getUrlHelp());
    }

    /**
     * This is an instance method, so callers need an HttpConstants object although the other
     * builders are static. It appends AppName and Language as query parameters; an app labelled
     * Foo on a German locale gives <help>/help/motor_abnormal_main?AppName=Foo&Language=de.
     */
    public String getPreventErrorHelpPage(Context context) {
        StringBuilder url = new StringBuilder();
        url.append(getPreventErrorHelpUrl())
                .append("?")
                .append(getAPPname(context))
                .append("&")
                .append("Language=").append(getLanguageSuffix(context));
        return url.toString();
    }

    /**
     * Maps the current locale to the language code the help page takes. Branches test the language
     * code with contains and run in order, so the first match wins. Chinese is settled on the
     * lower-cased full locale string: text containing zh_cn, zh_hans or zh_hant gives zh, zh_tw
     * gives zh-tw, and anything else gives en, so zh_HK gives en.
     */
    private static String getLanguageSuffix(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        // An empty language, as from the root locale, falls back to en.
        if (TextUtils.isEmpty(lang))
            return "en";
        // Every matched branch sets this flag; it stays false only when no branch matched.
        boolean hasLand = false;
        if (lang.contains("zh")) {
            hasLand = true;
            if (context.getResources().getConfiguration().locale.toString().toLowerCase().contains("zh_cn")) {
                lang = "zh";
            } else if (context.getResources().getConfiguration().locale.toString().toLowerCase().contains("zh_hans")) {
                lang = "zh";
            } else if (context.getResources().getConfiguration().locale.toString().toLowerCase().contains("zh_hant")) {
                lang = "zh";
            } else if (context.getResources().getConfiguration().locale.toString().toLowerCase().contains("zh_tw")) {
                lang = "zh-tw";
            } else {
                lang = "en";
            }
        } else if (lang.contains("ar")) {
            hasLand = true;
            lang = "ar";
        } else if (lang.contains("de")) {
            hasLand = true;
            lang = "de";
        } else if (lang.contains("en")) {
            hasLand = true;
            lang = "en";
        } else if (lang.contains("es")) {
            hasLand = true;
            lang = "es";
        } else if (lang.contains("fa")) {
            hasLand = true;
            lang = "fa";
        } else if (lang.contains("fr")) {
            hasLand = true;
            lang = "fr";
        } else if (lang.contains("he") || lang.contains("iw")) {
            hasLand = true;
            lang = "he";
        } else if (lang.contains("it")) {
            hasLand = true;
            lang = "it";
        } else if (lang.contains("pt")) {
            hasLand = true;
            lang = "pt";
        } else if (lang.contains("ru")) {
            hasLand = true;
            lang = "ru";
        } else if (lang.contains("ko")) {
            hasLand = true;
            lang = "ko";
        } else if (lang.contains("tr")) {
            hasLand = true;
            lang = "tr";
        } else if (lang.contains("th")) {
            hasLand = true;
            lang = "th";
        } else if (lang.contains("vi")) {
            hasLand = true;
            lang = "vi";
        } else if (lang.contains("in")) {
            hasLand = true;
            lang = "id";
        }
        // An unmatched language such as ja ends here and becomes en.
        if (!hasLand) {
            lang = "en";
        }
        return lang;
    }

    /**
     * Gives the AppName query pair, with whitespace trimmed from both ends of the label.
     */
    private static String getAPPname(Context context) {
        return "AppName=" + getApplicationName(context).trim();
    }

    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // labelRes is 0 when the label was given as literal text, so nonLocalizedLabel is used;
        // otherwise the string resource is resolved for the current locale.
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
    // -----------------------端口防错检测助手------------------------

    public static String getWjxUrl() {
        // Like getHelpUrl below, this uses the help base rather than the page base.
        return String.format("%s/thirdpartyweb/jump/wjx", Config.get().getEnvironment().getUrlHelp());
    }


    public static String getHelpUrl() {
        return String.format("%s/help/ec_help25_list_oversea", Config.get().getEnvironment().getUrlHelp());
    }

    /**
     * Both ec_help variants open the same page on the page base and differ only in the scrollto
     * value, 1 or 2.
     */
    public static String getEcHelpUrl1() {
        return String.format("%s/help/ec_help?scrollto=1", Config.get().getEnvironment().getUrlPage());
    }

    public static String getEcHelpUrl2() {
        return String.format("%s/help/ec_help?scrollto=2", Config.get().getEnvironment().getUrlPage());
    }

    /**
     * 产生常用使用帮助帮助界面
     *
     * @return 返回拼接后的地址
     */
    public static String getEasyUseHelpUrl(final int id) {
        StringBuilder url;
        // isMoto gets a fixed motor page with no query. Otherwise the path starts from
        // getEasyConnectHelpPageUrl, gains connection, SDK, language and id segments unless
        // isFord, and always ends with brand and model parameters.
        if (Config.isMoto()) {
            url = new StringBuilder(String.format("%s/help/motor/android", Config.get().getEnvironment().getUrlPage()));
        } else {
            url = new StringBuilder(getEasyConnectHelpPageUrl());
            if (!Config.isFord()) {
                url.append(File.separator);
                // Builds one segment naming each supported connection. USB and Wi-Fi without Wi-Fi
                // Direct give usb_wifi_, trimmed below to usb_wifi; all three give usb_wifi_wlan.
                int connectType = PXCForCar.getSupportConnect();
                if (PXCForCar.supportUsbConnect(connectType)) {
                    url.append("usb_");
                }
                if (PXCForCar.supportWifiConnect(connectType)) {
                    url.append("wifi_");
                }
                if (PXCForCar.supportWifiDirectFunc()) {
                    url.append("wlan");
                }
                // Drops the single trailing underscore left when wlan was not appended.
                if (url.lastIndexOf("_") == url.length() - 1) {
                    url.deleteCharAt(url.length() - 1);
                }
                url.append(File.separator);
                // With SDK level 30 and id 5 this appends /a_30/zh/5, and /1 follows unless
                // isNeutral; the language segment is always zh.
                url.append("a_").append(Build.VERSION.SDK_INT).append(File.separator).append("zh").append(File.separator).append(id);
                if (!(Config.isNeutral())) {
                    url.append(File.separator).append(1);
                }
            }
            // A ? is added only when absent, and brand and model are appended as raw Build values
            // without URL encoding.
            if (url.lastIndexOf("?") == -1) {
                url.append("?");
            }
            url.append("brand").append("=").append(android.os.Build.BRAND).append("&").append("model").append("=").append(Build.MODEL);
        }
        return url.toString();
    }

    /**
     * isFord is tested first, then isLHU, and connect_help_6 is the default, so isFord wins if
     * both flags hold.
     */
    public static String getEasyConnectHelpPageUrl() {
        String url;
        if (Config.isFord()) {
            url = Config.get().getEnvironment().getUrlPage() + "/help/ford";
        } else if (Config.isLHU()) {
            url = Config.get().getEnvironment().getUrlPage() + "/help/lite";
        } else {
            url = Config.get().getEnvironment().getUrlPage() + "/help/connect_help_6";
        }
        return url;
    }

    /**
     * Same isFord split as getEasyConnectHelpPageUrl, but with no isLHU case.
     */
    public static String getWifiConnectHelpPageUrl() {
        String url;
        if (Config.isFord()) {
            url = Config.get().getEnvironment().getUrlPage() + "/help/ford/wifi";
        } else {
            url = Config.get().getEnvironment().getUrlPage() + "/help/wifi_connect";
        }
        return url;
    }

    public static String getTPMSConnectHelpPageUrl() {
        return Config.get().getEnvironment().getUrlPage() + "/help/tirepressure";
    }

    public static String getWrcConnectHelpPageUrl() {
        return Config.get().getEnvironment().getUrlPage() + "/help/helpfilelist";
    }

    public static String getWrcBuyPageUrl() {
        return Config.get().getEnvironment().getUrlPage() + "/jump/mall/wrc?channel=900";
    }

    /**
     * Returns the same fixed address as SERVICE_ONLINE; it is not built from the environment.
     */
    public static String getQQFeedbackUrl() {
        return "http://www.vendor.example/jump/qiyuhelpForClient";
    }

    public static String getWrcConnectHelpPageUrlNew() {
        return Config.get().getEnvironment().getUrlPage() + "/help/helpfilelistnew";
    }

    /**
     * Maps one specific package name, compared ignoring case, to a fixed tag. Every other package
     * gives an empty string, which getAntiDisconnectUrl treats as having no tag.
     */
    private static String getTagFromPackageName() {
        String pkg = MainApplication.getInstance().getApplicationContext().getPackageName();
        if ("com.bitech.automotive.teslarear".equalsIgnoreCase(pkg)) {
            return "btk01";
        } else {
            return "";
        }
    }

    public static String getXmlyRedirectUrl() {
        return Config.get().getEnvironment().getUrlXmlyRedirect();
    }

    public static String getWifiDirectConnectHelpPageUrl() {
        String url;
        if (Config.isFord()) {
            url = Config.get().getEnvironment().getUrlPage() + "/help/ford/nosence";
        } else {
            url = Config.get().getEnvironment().getUrlPage() + "/help/no_sense_connect";
        }
        // In SDK builds, type=2 is added when the SDK project type equals
        // ProjectionType.VIRTUAL_MAP's value and type=1 for any other type; without isSdk no query
        // is added.
        if (Config.isSdk()) {
            boolean isNavi =  KeyConfig.sdkConfig().getProjectType() == ProjectionType.VIRTUAL_MAP.value();
            url = url + "?type=" + (!isNavi ? 1 : 2);
        }
        return url;
    }

    public static String getAntiDisconnectUrl() {
        String second = Config.get().getEnvironment().getUrlPage();
        if (Config.get().isSandbox()) {
            second = second.replaceAll("http://", "https://");
        }

        // The AppName tag is ford under isFord, otherwise stand under isStand, otherwise the
        // package tag when non-empty, otherwise neutral.
        String projectThird = "neutral";
        if (Config.isFord()) {
            projectThird = "ford";
        } else if (Config.isStand()) {
            projectThird = "stand";
        } else {
            if (!TextUtils.isEmpty(getTagFromPackageName())) {
                projectThird = getTagFromPackageName();
            }
        }

        StringBuilder url = new StringBuilder();
        url.append(second);

        // On a dark theme with page base B this gives
        // B/help/motor_abnormal_main?AppName=neutral&Language=zh&model=<brand>&theme=0; Language
        // is fixed here, unlike in getPreventErrorHelpPage.
        url.append(File.separator).append("help").append(File.separator).append("motor_abnormal_main");
        url.append("?AppName=");
        url.append(projectThird);
        url.append("&Language=zh&model=");
        url.append(PhoneBrandUtil.getPhoneBrand());
        url.append("&theme=");
        // theme is 0 for ThemeType.DARK and 1 for any other theme.
        url.append(ThemeManager.get().getTheme().type() == ThemeType.DARK ? 0 : 1);
        return url.toString();
    }

}
