package net.fennora.sytaren.speech;

/**
 * Where a voice interaction was started from; the value travels in the "speechSource" argument.
 */
public enum SpeechSource {
    /**
     * getSourceFromString matches these strings, not the constant names.
     */
    GLOBAL("global"), WEIXIN("weixin"), SIMPLE_WEIXIN("weixin_simple"), WEIXIN_REPLY("weixin_reply"),
    HOME_ADDRESS("home_address"), COMPANY_ADDRESS("company_address"), SIMPLE_NAVI("navi_simple"),
    SEARCH_MUSIC("search_music"), SEARCH_XMLY("search_xmly"), ROUTE("route"), PHONE("phone"),
    NAVI("navi"), MUSIC("music");

    private final String value;

    SpeechSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unknown or null values give GLOBAL.
     */
    public static SpeechSource getSourceFromString(String value) {
        // equalsIgnoreCase(null) is false, so null reaches GLOBAL. "NAVI" and "navi" both give
        // NAVI.
        for (SpeechSource source : values()) {
            if (source.value.equalsIgnoreCase(value)) {
                return source;
            }
        }
        return GLOBAL;
    }
}
