package net.fennora.sytaren.common.home;

/**
 * Home card types. The value is what the card order is saved under (PageSetting) and what card
 * callbacks compare; NONE has an empty value.
 */
public enum IHomeType {
    NONE(""),
    NAVI("navi"),
    MUSIC("music"),
    QQ_MUSIC("qq_music"),
    XMLY_MUSIC("xmly_music"),
    RADIO_MUSIC("radio_music"),
    PHONE("phone"),
    WECHAT("wechat"),
    IM("im"),
    APP("app"),
    VM("vm"),
    GAME("game"),
    WEATHER("weather"),
    PERSONAL_CENTRAL("personal_central"),
    IMAGE("image"),
    CAR_DESKTOP("car_desktop"),
    CAR_CONTROL("car_control"),
    CAR_VIVO("car_vivo"),
    CAR_INFO("car_info"),
    ROUTE_PATH("route_path"),
    DRIVE_ASSIST("drive_assist"),
    DRIVING_RECORD("driving_record"),
    LHU_RADIO("lhu_radio"),
    LHU_CAR_SETTING("lhu_car_setting"),
    TO_CUSTOM("to_custom");

    /**
     * Card orders are saved under this string, so changing a value stops saved orders from
     * matching this constant.
     */
    private final String value;

    /**
     * Values must stay distinct for a lookup by value to find a single constant.
     */
    IHomeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
