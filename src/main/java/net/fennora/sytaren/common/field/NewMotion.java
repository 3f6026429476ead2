/*
 * Lists the analytics events the app reports, each pairing an event code with a parameter name.
 * Codes are strings, so ones such as "000001" keep their leading zeros. Constants are grouped by
 * feature rather than sorted by code, so ordinal() says nothing about the code. toString renders
 * an entry as its bracketed code followed by its name.
 */
package net.fennora.sytaren.common.field;

public enum NewMotion {

    //自定义打点 start
    /*应用操作，包括打开应用，返回应用，杀掉应用*/
    GLOBAL_OPEN_APP("10010", "application_use"),
    /*车机连接*/
    HOME_CAR_MACHINE_CONNECT("10022", "connect_channel"),
    /*车机断开*/
    HOME_CAR_MACHINE_DISCONNECT("10023", "connect_cutoff"),
    /*通用点击打点*/
    GLOBAL_CLICK("10024", "global_click"),
    /*首页卡片点击打点*/
    HOME_CARD_CLICK("300001", "card_click"),
    /*WRC 点击打点*/
    GLOBAL_WRC_CLICK("10025", "global_wrc_click"),
    /*导航使用*/
    GLOBAL_NAVIGATION("10028", "navi_use"),
    /*权限状态*/
    GLOBAL_STATUS("10029", "setting_status"),
    /*语音使用*/
    GLOBAL_SPEECH("10030", "speech_use"),
    /*通话使用电话操作*/
    GLOBAL_PHONE("10050", "global_phone"),
    /*设备首次连接*/
    AUTHORIZE_FIRST_TYPE("10074", "Authorize_First_Type"),

    /*导航:路线算路模块*/
    NAVI_ROUTE("10076", "Navi_Route"),
    /*导航:导航诱导模块结束方式*/
    NAVI_NAVIGATING_FINISHTYPE("10077", "Navi_Navigating_FinishType"),
    /*导航:目的地搜索，微信绑定情况*/
    NAVI_SEARCH_WECHATBIND("10079", "Navi_Search_Wechatbind"),
    /*音乐:播放来源*/
    MUSIC_PLAY_SOURCE("10078", "Music_Play_Source"),

    //自定义打点 end

    /*网络共享*/
    GLOBAL_NETSHARE("10051", "network_share"),
    /*服务上传是否成功*/
    EC_SERVER_FROM("10099", "ec_server_from"),
    /*免责声明和隐私政策*/
    GLOBAL_STATEMENT("10060", "disclaimer"),
    /*easy connect time*/
    EASY_CONNECT_TIME_SHORT("10061", "connect_time_short"),
    /**
     * The short, middle and long connect-time events use the consecutive codes 10061 to 10063.
     */
    EASY_CONNECT_TIME_MIDDLE("10062", "connect_time_middle"),
    EASY_CONNECT_TIME_LONG("10063", "connect_time_long"),
    /*mirror source*/
    GLOBAL_MIRROR("10070", "mirror_source"),
    /*车机连接 version code*/
    GLOBAL_CAR_MACHINE_CONNECT_VERSION("10071", "connect_version"),

    /*连接后可用功能*/
    GLOBAL_CONNECTED_USE_FUNCTION("10072", "func_use"),
    /*多语音使用情况*/
    GLOBAL_MVW_COMMAND("10073", "speech_word"),
    /*车机信息*/
    GLOBAL_CAR_INFO("10080", "car_info"),

    /*浏览器开启*/
    BROWSE_OPEN_APP("10091", "browser_use"),


    /*SDK 传输方式*/
    ECP_C2P_TRANSPORT_TYPE("600001", "connect_type"),
    /*SDK 模拟按键，即投射时按键操作信息*/
    ECP_C2P_KEY_CONTROL("600003", "keyboard_control"),
    /*SDK 常用功能的使用情况*/
    ECP_C2P_APP_SHORTCUT("600004", "shortcut"),
    /*SDK 连接激活认证*/
    ECP_C2P_SAE_LICENSE("600005", "connect_activation"),
    /*SDK Bluetooth连接状态*/
    ECP_C2P_BLUETOOTH_STATUS("600006", "bluetooth_status"),


    /*分身相关打点 start*/
    /*分身启动失败*/
    TWINSPACE_START_FAILED("10092", "twinspace_start_failed"),
    /*分身异常关闭*/
    TWINSPACE_ABNORMAL_SHUTDOWN("10093", "twinspace_abnormal_shutdown"),
    /*分身运行（短时）*/
    TWINSPACE_RUNNING_SHORT("10094", "twinspace_running_short"),
    /*分身运行（中时）*/
    TWINSPACE_RUNNING_MIDDLE("10095", "twinspace_running_middle"),
    /*分身运行（长时）*/
    TWINSPACE_RUNNING_LONG("10096", "twinspace_running_long"),
    /*分身相关打点 end*/

    /*EC_MODE_SELECTED mode select*/
    DASHBOARD_THEME_MODE_SELECTED("000001", "ec_mode_selected"),
    /**
     * Shares the 0000xx code series with the dashboard-mode event above and the motorcycle events
     * below.
     */
    HARDWARE_AUTH_STATE("000002","hardware_auth_state"),

    /**
     * 摩托车
     */
    //语音
    MOTO_SPEECH("000003", "moto_speech_click"),
    //映射
    MOTO_TRUE_MIRROR("000004", "moto_true_mirror"),
    //音乐播放打点
    MOTO_MUSIC_PLAY("000005", "moto_music_play"),
    //对讲打点
    MOTO_TALK_GROUP("000006", "moto_talk_group"),
    /**
     * No two constants in this enum share a code.
     */
    MOTO_TALK_MIC("000007", "moto_talk_mic"),
    /**
     * The lone semicolon ends the constant list, so a new constant can be added above it without
     * editing the comma on the line before.
     */
    ;

    /**
     * Both fields are public and not final, and the empty initial values are replaced in the
     * constructor for every constant.
     */
    public String value = "";
    public String parameterName = "";

    NewMotion(String value, String parameterName) {
        this.value = value;
        this.parameterName = parameterName;
    }
    /**
     * For example, GLOBAL_OPEN_APP prints as "[10010] application_use".
     */
    @Override
    public String toString() {
        return "[" + this.value + "] " + this.parameterName;
    }
}
