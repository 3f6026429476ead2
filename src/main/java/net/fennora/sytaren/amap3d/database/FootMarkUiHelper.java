package net.fennora.sytaren.amap3d.database;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.amap3d.database.model.FootMarkModel;

/**
 * State of the foot mark pages shared between the list, the ranking and the login flow: the trips
 * loaded so far (newest first), their totals and whether they came from the local table.
 */
public class FootMarkUiHelper {

    /**
     * Newest first, so the last entry is the oldest trip loaded.
     */
    public static final List<FootMarkModel> sCacheDisplayData = new ArrayList<>();
    /**
     * Metres.
     */
    public static float totalNavigationDistance;
    public static int totalNavigationCount;
    /**
     * Trips the server still holds beyond the loaded pages.
     */
    public static int resetTotalNum;
    public static boolean isUseNativeFootMarkData = true;

    private FootMarkUiHelper() {
    }

    /**
     * Navigation code of the oldest loaded trip, where the next server page starts; empty when
     * nothing is loaded.
     */
    public static String getLastNavigationCode() {
        if (sCacheDisplayData.isEmpty()) {
            return "";
        }
        // A trip without a navigation code also gives an empty string.
        String code = sCacheDisplayData.get(sCacheDisplayData.size() - 1).getNavigation_code();
        return code == null ? "" : code;
    }

    /**
     * Forgets everything loaded, e.g. when the account changes.
     */
    public static void resetAllField() {
        sCacheDisplayData.clear();
        totalNavigationDistance = 0;
        totalNavigationCount = 0;
        resetTotalNum = 0;
        // Back to the default of the local table.
        isUseNativeFootMarkData = true;
    }
}
