/*
 * Collects shared constants with no methods or state: mostly string keys, one key template, a few
 * Android package names, and int codes for display modes and a history size. The key template
 * sp_bt_open_setting_of_%s has one %s slot, so it must be formatted before use; String.format with
 * "A1" yields "sp_bt_open_setting_of_A1". Every field is a static final string or int set from a
 * literal, so Java inlines its value into each class that reads it. Changing a value here takes
 * effect in those classes only after they are recompiled.
 */
package net.fennora.sytaren.utils;

/**
 * SP常量
 */
public class SPConstant {

    public static final String SUPPORT_MIRROR = "support_mirror";
    /**
     * The key is this string value, not the field name; editing the value leaves any entry written
     * under the old string unreachable through this constant.
     */
    public static final String AUTO_PLAYING_MUSIC = "auto_playing_music"; //车机链接播放状态
    public static final String SP_DELETE_AUTO = "sp_download_delete_auto";
    public static final String SP_DOWNLOADED = "sp_downloaded";
    public static final String SP_DOWNLOAD_DATE = "sp_download_date";
    /**
     * This value begins with ap_ rather than the sp_ used by its neighbours, so a lookup that
     * filters keys by the sp_ prefix will not match it.
     */
    public static final String SP_DOWNLOAD_AI = "ap_download_ai";
    //蓝牙开关SP
    public static final String SP_BT_OPEN_SETTING = "sp_bt_open_setting_of_%s";
    public static final String CLIENT_SETTINGS_CONSTANTS_AUDIO_SECTION = "client_settings_constants_audio_section";
    public static final String CLIENT_SETTINGS_SWITCH_QQ_MUSIC = "client_settings_switch_qq_music";
    public static final String CLIENT_SETTINGS_SWITCH_INSURANCE_SUPERMARKET = "client_settings_switch_insurance_supermarket";

    //设置内部工程模式的开关
    public static final String CLIENT_SETTINGS_SWITCH_INNER_PROJECT_VERIFY = "client_settings_switch_inner_project_verify";

    //反馈配置
    public static final String SP_FEEDBACK_COFIGS = "sp_feedback_configs";

    //是否首次启动app
    public static final String SP_IS_FIRST_START = "sp_is_first_start";

    /**
     * Unlike the snake_case keys, this value is mixed case; Java string comparison is
     * case-sensitive, so it must be passed exactly as declared.
     */
    public static final String MEDIA_SCANNER = "MediaScanner";

    /**
     * The value is shortened to sp_scn_qr_url and does not mirror the field name, so refer to this
     * constant instead of retyping the key.
     */
    public static final String SP_SCAN_QR_URL = "sp_scn_qr_url";

    //位置授权
    public static final String PREFS_LOCATION_NOT_REQUIRED = "location_not_required";
    public static final String PREFS_PERMISSION_REQUESTED = "permission_requested";

    //蓝牙开关
    public static final String SP_BLUETOOTH_STATUS = "sp_bluetooth_status";

    //蓝牙自动连接
    public static final String SP_BLUETOOTH_AUTO_LINK = "sp_bluetooth_auto_link";

    public static final String SP_COLLECT_LAST_ID = "sp_collect_last_id";


    // 连接方式
    public static final String SP_CONNECT_DEVICE_TYPE = "sp_connect_device_type";
    /**
     * The device address and the three support flags below share the sp_connect_ prefix with the
     * connect-type key.
     */
    public static final String SP_CONNECT_TYPE_BT_DEVICE_ADDRESS = "sp_connect_type_bt_device_address";
    public static final String SP_CONNECT_SUPPORT_WIFI = "sp_connect_support_wifi";
    public static final String SP_CONNECT_SUPPORT_BT = "sp_connect_support_bt";
    public static final String SP_CONNECT_SUPPORT_HOTPOINT = "sp_connect_support_hotpoint";

    //缓存上次的喜马拉雅播放列表
    public static final String SP_XMLY_PLAYING_LIST = "SP_XMLY_PLAYING_LIST";
    /**
     * Values here repeat the field names in upper case. Each playback group (XMLY, Bookshelf,
     * radio and the unprefixed SP_PLAYING_ set) uses its own prefix, so saving one group's list or
     * mode cannot overwrite another's.
     */
    public static final String SP_XMLY_PLAYING_RANDOM_LIST = "SP_XMLY_PLAYING_RANDOM_LIST";
    public static final String SP_XMLY_PLAYING_INFO = "SP_XMLY_PLAYING_INFO";
    public static final String SP_XMLY_PLAYING_MODEL = "SP_XMLY_PLAYING_MODEL";
    public static final String SP_XMLY_PLAYING_ALBUM = "SP_XMLY_PLAYING_ALBUM";

    // 喜马拉雅播放进度
    public static final String SP_XMLY_PLAYING_INFO_POSITION = "SP_XMLY_PLAYING_INFO_POSITION";
    /**
     * Progress is split across three keys, so writing one of them does not update the other two.
     */
    public static final String SP_XMLY_PLAYING_INFO_TOTAL_TMS = "SP_XMLY_PLAYING_INFO_TOTAL_TMS";
    public static final String SP_XMLY_PLAYING_INFO_PERCENT = "SP_XMLY_PLAYING_INFO_PERCENT";
    //缓存上次的Bookshelf歌曲列表
    public static final String SP_BOOKSHELF_PLAYING_LIST = "SP_BOOKSHELF_PLAYING_LIST";
    /**
     * The Bookshelf group defines only list, model and the three progress keys; it has no
     * random-list, info or album key like the XMLY group.
     */
    public static final String SP_BOOKSHELF_PLAYING_MODEL = "SP_BOOKSHELF_PLAYING_MODEL";

    // Bookshelf播放进度
    public static final String SP_BOOKSHELF_PLAYING_INFO_POSITION = "SP_BOOKSHELF_PLAYING_INFO_POSITION";
    public static final String SP_BOOKSHELF_PLAYING_INFO_TOTAL_TMS = "SP_BOOKSHELF_PLAYING_INFO_TOTAL_TMS";
    public static final String SP_BOOKSHELF_PLAYING_INFO_PERCENT = "SP_BOOKSHELF_PLAYING_INFO_PERCENT";

    // 本地电台播放进度
    public static final String SP_RADIO_PLAYING_INFO_POSITION = "SP_RADIO_PLAYING_INFO_POSITION";
    /**
     * Radio keeps a position key but, unlike XMLY and Bookshelf, no total or percent key.
     */
    public static final String SP_RADIO_PLAYING_LIST = "SP_RADIO_PLAYING_LIST";
    public static final String SP_RADIO_PLAYING_INFO = "SP_RADIO_PLAYING_INFO";
    public static final String SP_RADIO_PLAYING_MODEL = "SP_RADIO_PLAYING_MODEL";
    public static final String SP_RADIO_PLAYING_ALBUM = "SP_RADIO_PLAYING_ALBUM";

    //历史电台记录
    public static final String SP_RADIO_PLAYING_HISTORY_LIST = "SP_RADIO_PLAYING_HISTORY_LIST";

    public static final String SP_PREVENT_ERROR_HINT_DIALOG = "sp_prevent_error_hint_dialog";
    public static final String SP_PREVENT_ERROR_HINT_RED_POINT = "sp_prevent_error_hint_red_point";

    public static final String SP_PRE_ORDER_NO = "sp_pre_order_no";

    /**
     * The two mode keys share the sp_current_ec_mode prefix, and the second is that prefix plus
     * _advanced_theme.
     */
    public static final String SP_CURRENT_EC_MODE = "sp_current_ec_mode";
    public static final String SP_CURRENT_EC_MODE_ADVANCED_THEME = "sp_current_ec_mode_advanced_theme";
    /**
     * The theme codes run 0 through 7 with no gaps; -1 sits below that range, so it cannot be
     * confused with any real theme code.
     */
    public static final int ADVANCED_THEME_NULL = -1;
    public static final int ADVANCED_THEME_MODE_DARK = 0;
    public static final int ADVANCED_THEME_MODE_LIGHT = 1;
    public static final int ADVANCED_THEME_MODE_COLORFUL = 2;
    public static final int ADVANCED_THEME_MODE_GREEN = 3;
    public static final int ADVANCED_THEME_MODE_SIMPLE = 4;
    public static final int ADVANCED_THEME_MODE_MUSIC = 5;
    public static final int ADVANCED_THEME_MODE_MAP = 6;
    public static final int ADVANCED_THEME_MODE_MUSIC_2 = 7;
    /**
     * This code lies far outside 0 to 7, so a bounds check written over that range would reject
     * it.
     */
    public static final int ADVANCED_THEME_MODE_TEST = 10086;

    /**
     * These mode codes reuse 0 and 1, the same ints as ADVANCED_THEME_MODE_DARK and
     * ADVANCED_THEME_MODE_LIGHT, so an int alone cannot tell which set it belongs to.
     */
    public static final int STANDARD_MODE = 0;
    public static final int ADVANCED_MODE = 1;

    public static final String KEY_CONNECT_BUTTON_STATUS = "KEY_CONNECT_BUTTON_STATUS";
    //蓝牙设备默认显示的状态
    public static final String KEY_BLE_DEVICES_STATUS_DEFAULT_SHOW = "KEY_BLE_DEVICES_STATUS_DEFAULT_SHOW";
    //使用虚机项目
    public static final String KEY_USING_VIRTUAL_MACHINE = "KEY_USING_VIRTUAL_MACHINE";

    /**
     * These two values are camelCase strings, differing from the field names' upper snake case.
     */
    public static final String IS_SHOW_MUSIC_DOWNLOAD_DIALOG = "isShowMusicDownloadDialog";
    public static final String IS_SHOW_MUSIC_MOBILE_DIALOG = "isShowMusicMobileDialog";

    /**
     * The key value ends in _1, which the field name omits; keep the suffix when copying the key.
     */
    public static final String SP_SHOW_GAME = "sp_show_game_1";
    public static final String SP_SHOW_WEATHER = "sp_show_weather";

    public static final String SP_IS_SHOW_JOVI_CARD = "sp_is_show_jovi_card";

    public static final String SP_EC_BLUETOOTH_CONNECTED_MAC_ADDRESS = "ec_bluetooth_connected_mac_address";

    //退出镜像
    public static final String SP_QUIT_MIRROR = "sp_quit_mirror";

    /**
     * These eight keys have the same suffixes as the eight SP_XMLY_PLAYING_ keys but different
     * strings, so the two sets hold separate entries.
     */
    public static final String SP_PLAYING_INFO_POSITION = "SP_PLAYING_INFO_POSITION";
    public static final String SP_PLAYING_INFO_TOTAL_TMS = "SP_PLAYING_INFO_TOTAL_TMS";
    public static final String SP_PLAYING_INFO_PERCENT = "SP_PLAYING_INFO_PERCENT";
    public static final String SP_PLAYING_INFO = "SP_PLAYING_INFO";
    public static final String SP_PLAYING_ALBUM = "SP_PLAYING_ALBUM";
    public static final String SP_PLAYING_LIST = "SP_PLAYING_LIST";
    public static final String SP_PLAYING_MODEL = "SP_PLAYING_MODEL";
    public static final String SP_PLAYING_RANDOM_LIST = "SP_PLAYING_RANDOM_LIST";

    //蓝牙无损传输sp
    public static final String SP_BLE_NET_BUILD_AP_INFO = "sp_ble_net_build_ap_info";
    public static final String SP_BLE_NET_LOCAL_AP_TYPE = "sp_ble_net_local_ap_type";

    public static final String SP_SIM_PAY_ORDER_STATUS_RESPONSE = "sp_sim_pay_order_status_response";
    //QQ
    public static final String QQ_PACKAGENAME = "com.tencent.mobileqq";
    //车载音乐相关
    public static final String MUSIC_SOURCE_MAP = "music_source_map";    //本地缓存
    /**
     * The value ends in _date, not _query_date as the field name would suggest.
     */
    public static final String MUSIC_SOURCE_MAP_QUERY_DATE = "music_source_map_date"; //上次更新时间
    //Vivo 车机迁移
    public static final String SP_IS_USE_VIVO_LAUNCHER = "sp_is_use_vivo_launcher";

    /**
     * Both values omit the sp_ prefix, and the second is the first plus _setting.
     */
    public static final String SP_IS_OPEN_AUTO_LAUNCH = "is_open_auto_launch";
    public static final String SP_IS_OPEN_AUTO_LAUNCH_SETTING = "is_open_auto_launch_setting";

    /**
     * Like QQ_PACKAGENAME and WECAHT_PACKAGENAME, this is an Android application package name, not
     * a key.
     */
    public static final String AUTO_PACKAGENAME = "com.google.android.projection.gearhead";
    //本地存储状态
    public static final String SP_LOCAL_DIRECTORY_LIST = "sp_local_directory_list";
    public static final String SP_LOCAL_INFO_LIST = "SP_LOCAL_INFO_LIST";
    public static final String SP_MUSIC_LOCAL_LIST_TYPE = "SP_MUSIC_LOCAL_LIST_TYPE";
    public static final String SP_MUSIC_LOCAL_LIST_TYPE_FOLDERS = "SP_MUSIC_LOCAL_LIST_TYPE_FOLDERS";
    public static final String SP_MUSIC_LOCAL_LIST_TYPE_FILES = "SP_MUSIC_LOCAL_LIST_TYPE_FILES";
    public static final String SP_MUSIC_LAST_TYPE = "SP_MUSIC_LAST_TYPE";
    public static final String SP_MUSIC_PLAYED_TYPE = "SP_MUSIC_PLAYED_TYPE";


    //播放类型
    public static final String SP_PLAYING_ALBUM_TYPE = "SP_PLAYING_ALBUM_TYPE";
    public static final String SP_RADIO_PLAYED_TYPE = "SP_RADIO_PLAYED_TYPE";

    public static final String SP_SHOW_TWIN_SPACE = "sp_show_twin_space";

    public final static String WECAHT_PACKAGENAME = "com.tencent.mm";
    public static final String SP_CHECK_UPDATE_APK = "sp_check_update_apk";

    //语音环境SP
    public static final String SP_VOICE_RES_CACHE = "sp_voice_res_cache";

    public static final String SP_ACCESSIBILITY_CONTROL = "sp_accessibility_control";
    //双屏异显
    public static final String SP_SPLIT_MIRROR_POSITION = "sp_split_mirror_position";
    //已经开启二楼
    public static final String SP_OPENED_SECOND_FLOOR = "sp_opened_second_floor";
    public static final String SP_NEED_SHOW_BLE_CONNECT_POP = "sp_need_show_ble_connect_pop";

    public static final String SP_NEED_SHOW_ADB_GUIDE = "sp_need_show_adb_guide";

    //是否开启微信功能
    public static final String WECHATENABLE = "wechat_enable_status";
    //是否开启微信群语音消息静音功能
    public static final String WECHAT_GROUP_MSG_MUTE = "wechat_group_msg_mute";
    //微信用户信息
    public static final String SP_WECHAT_USER_INFO = "sp_wechat_user_info";
    //微信语音功能开关
    public static final String WECHAT_VOICE_FUNC_ENABLE = "wechat_voice_func_enable_status";
    //语音引擎切换
    public static final String SP_SPEECH_ENGINE_TYPE = "speech_engine_type";
    //语音唤醒
    public static final String SP_SPEECH_CAN_WAKE_UP = "speech_wake_up";

    //是否已经静默导入过新的APP列表
    public static final String SP_HAS_IMPORT_DEFAULT_APP = "sp_has_import_default_app";

    public static final String SP_ALBUM_CATEGORYS = "SP_ALBUM_CATEGORYS";

    /**
     * List mode for XMLY albums and for other albums are separate keys, so setting one leaves the
     * other unchanged.
     */
    public static final String ALBUM_XMLY_LIST_MODE = "ALBUM_XMLY_LIST_MODE";

    public static final String ALBUM_LIST_MODE = "ALBUM_LIST_MODE";

    //是否显示切换连接提示框
    public static final String SP_SHOW_SWITCH_A2DP_DIALOG = "sp_show_switch_a2dp_dialog";

    public static final String  SP_GY_APP_START_SHOW_SERVER_EXPLAIN_DIALOG = "sp_gy_app_start_show_server_explain_dialog";

    //微信发送位置红点状态
    public static final String SP_WECHAT_SEND_LOCATION_RED_DOT = "sp_wechat_send_location_red_dot";

    /**
     * Unlike the key strings around it, this is an int with the value 10.
     */
    public static final int SP_RADIO_PLAYING_HISTORY_COUNTS = 10;
}
