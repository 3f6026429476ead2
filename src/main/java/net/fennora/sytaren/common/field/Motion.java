/*
 * Maps each statistics event constant to the string that is reported. Every code shown is the
 * constant's name in lower case. toString returns that code rather than the enum name, so logging
 * a constant or concatenating it into a string yields the reported value. The constants are listed
 * in alphabetical order of their names, and their prefixes (home, IM, map, music, navi, person,
 * speech, system, tinker) group events by area.
 */
package net.fennora.sytaren.common.field;

/**
 * Statistics event names sent with a NewMotion event; code is the value reported.
 */
public enum Motion {
    /**
     * Inserting a constant shifts the ordinal of every constant after it; the reported value comes
     * from the code string, not from the ordinal.
     */
    HOME_MENU_CLICK_VOICE_Y("home_menu_click_voice_y"),
    IM_CLICK_MORE_ROOM_F("im_click_more_room_f"),
    IM_GENERAL_CLICK_IN_ROOM_F("im_general_click_in_room_f"),
    IM_GENERAL_CLICK_LOGIN_NO_GROUP_F("im_general_click_login_no_group_f"),
    IM_GENERAL_CLICK_NO_LOGIN_F("im_general_click_no_login_f"),
    IM_LIST_VIP_ENTER_F("im_list_vip_enter_f"),
    IM_MAP_CLICK_LOOK_ALL_FRIEND_F("im_map_click_look_all_friend_f"),
    IM_MAP_CLICK_ROOM_MUTE("im_map_click_room_mute"),
    IM_MAP_CLICK_ROOM_UN_MUTE("im_map_click_room_un_mute"),
    IM_ROOM_LIST_JOIN_ROOM_F("im_room_list_join_room_f"),
    MAP_COMMON_DESTINATION_CLICK_COMPANY_NO_SETTING_F("map_common_destination_click_company_no_setting_f"),
    MAP_COMMON_DESTINATION_CLICK_FAVORITE_F("map_common_destination_click_favorite_f"),
    MAP_COMMON_DESTINATION_CLICK_HOME_NO_SETTING_F("map_common_destination_click_home_no_setting_f"),
    MAP_COMMON_DESTINATION_CLICK_NEARBY_F("map_common_destination_click_nearby_f"),
    MAP_FAVORITE_CLICK_ITEM_F("map_favorite_click_item_f"),
    MAP_FOLLOW_CLICK_COMMON_DESTINATION_F("map_follow_click_common_destination_f"),
    MAP_GENERAL_CLICK_CAR_MODE_HEAD_UP("map_general_click_car_mode_head_up"),
    MAP_GENERAL_CLICK_CAR_MODE_LOCATION("map_general_click_car_mode_location"),
    /**
     * A distinct event from the one above, with its own code; only the "_f" suffix tells them
     * apart.
     */
    MAP_GENERAL_CLICK_CAR_MODE_LOCATION_F("map_general_click_car_mode_location_f"),
    MAP_GENERAL_CLICK_CAR_MODE_NORTH_UP("map_general_click_car_mode_north_up"),
    MAP_GENERAL_CLICK_TRAFFIC_CLOSE("map_general_click_traffic_close"),
    MAP_GENERAL_CLICK_TRAFFIC_OPEN("map_general_click_traffic_open"),
    MAP_GENERAL_GO_HEAR_F("map_general_go_hear_f"),
    MAP_GENERAL_LONG_CLICK("map_general_long_click"),
    MAP_GENERAL_POI_CLICK("map_general_poi_click"),
    MAP_GENERAL_SET_COMPANY_DESTINATION_F("map_general_set_company_destination_f"),
    MAP_GENERAL_SET_HOME_DESTINATION_F("map_general_set_home_destination_f"),
    MAP_HOME_CLICK_NAVIGATION_START_COMPANY_F("map_home_click_navigation_start_company_f"),
    MAP_HOME_CLICK_NAVIGATION_START_HOME_F("map_home_click_navigation_start_home_f"),
    /**
     * Its code is the same string as Page.MAP_NAVIGATION's value.
     */
    MAP_NAVIGATION("map_navigation"),
    MAP_NAVIGATION_CLICK_AGAIN_PLAN_F("map_navigation_click_again_plan_f"),
    MAP_NAVIGATION_CLICK_PREVIEW_WHOLE_ROUTE_F("map_navigation_click_preview_whole_route_f"),
    MAP_NAVIGATION_NAVIGATION_END_AUTO("map_navigation_navigation_end_auto"),
    MAP_NAVIGATION_SETTING_CLICK_MAP_AUTO("map_navigation_setting_click_map_auto"),
    MAP_NAVIGATION_SETTING_CLICK_MAP_LIGHT("map_navigation_setting_click_map_light"),
    MAP_NAVIGATION_SETTING_CLICK_MAP_NIGHT("map_navigation_setting_click_map_night"),
    MAP_ROUTE_SELECT_START_NAVIGATION_AUTO("map_route_select_start_navigation_auto"),
    MUSIC_PALYER_MORE_F("music_palyer_more_f"),
    MUSIC_PALYER_NEXT_F("music_palyer_next_f"),
    MUSIC_PALYER_PLAYPAUSE_F("music_palyer_playpause_f"),
    MUSIC_PALYER_PRE_F("music_palyer_pre_f"),
    NAVI_FROM_OTHERS_APP("navi_from_others_app"),
    PERSON_CENTER_CLICK_PHONE_NUMBER_LOGIN("person_center_click_phone_number_login"),
    PERSON_SETTING_CLICK_BLUETOOTH_LAUNCH_CLOSE("person_setting_click_bluetooth_launch_close"),
    PERSON_SETTING_CLICK_BLUETOOTH_LAUNCH_OPEN("person_setting_click_bluetooth_launch_open"),
    PERSON_SETTING_CLICK_SCREEN_ALWAYS_LIGHT_CLOSE("person_setting_click_screen_always_light_close"),
    PERSON_SETTING_CLICK_SCREEN_ALWAYS_LIGHT_OPEN("person_setting_click_screen_always_light_open"),
    PERSON_SETTING_CLICK_SPEECH_AWAKEN_CLOSE("person_setting_click_speech_awaken_close"),
    PERSON_SETTING_CLICK_SPEECH_AWAKEN_OPEN("person_setting_click_speech_awaken_open"),
    SPEECH_MAIN_INSTRUCT_ASR_ERROR("speech_main_instruct_asr_error"),
    SYSTEM_XIANXING_CLOSED("system_xianxing_closed"),
    SYSTEM_XIANXING_OPEN("system_xianxing_open"),
    TINKER_MD5_NOT_MATCH("tinker_md5_not_match"),
    TINKER_UPGRADEPATCH("tinker_upgradepatch");

    /**
     * The reported value, fixed per constant at declaration.
     */
    private final String code;

    Motion(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Because toString returns the code, valueOf(toString()) throws IllegalArgumentException.
        // E.g. valueOf("home_menu_click_voice_y") finds no constant. To map a code back, search
        // values() and compare getCode.
        return code;
    }
}
