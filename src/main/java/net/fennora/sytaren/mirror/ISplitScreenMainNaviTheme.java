package net.fennora.sytaren.mirror;

/**
 * Colours, backgrounds and texts of the navigation info of a split-screen home view, chosen by
 * each variant.
 */
public interface ISplitScreenMainNaviTheme {
    /**
     * The ...Res methods return resource ids, to be resolved against the theme in use.
     */
    int getNextCrossDistanceColorRes();

    int getNextCrossDistanceEnterColorRes();

    /**
     * Text after the distance to the next crossing, e.g. "  进入".
     */
    String getNextCrossDistanceEnterText();

    /**
     * When true, the next-crossing icon is tinted with a colour filter.
     */
    boolean enabledNextCrossIconColorFilter();

    int getNextRoadNameColorRes();

    int getSurplusDistanceTimeColorRes();

    int getSurplusDistanceTimeUnitColorRes();

    int getGoHomeBackgroundRes();

    int getGoHomeTextColorRes();

    int getGoCompanyBackgroundRes();

    int getGoCompanyTextColorRes();

    /**
     * Whether the navigation info follows the main theme rather than the map theme.
     */
    boolean naviInfoThemeFollowMainTheme();

    /**
     * Whether the dark theme is always used.
     */
    boolean fixUseDark();
}
