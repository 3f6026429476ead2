package net.fennora.sytaren.common.field;

/**
 * Map pages, as reported in statistics and passed on as "from" when another page is opened.
 */
public enum Page {
    MAP_FOLLOW("map_follow"),
    MAP_NAVIGATION("map_navigation"),
    MAP_NAVIGATION_END("map_navigation_end"),
    MAP_PLAN_ROUTE("map_plan_route"),
    MAP_SEARCH_RESULT("map_search_result"),
    MAP_CLICK_SELECT("map_click_select"),
    MAP_FAVORITE("map_favorite"),
    MAP_COMMON_DESTINATION("map_common_destination"),
    MAP_TEXTCHAT("map_textchat");

    public final String value;

    /**
     * toString is not overridden, so it gives the constant name ("MAP_FOLLOW"). Use value or
     * getValue for the reported "map_follow".
     */
    Page(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
