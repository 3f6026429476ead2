package net.fennora.sytaren.thirdapp.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;

/**
 * Finds the apps on the car's list whose names match a spoken app name, best match first.
 */
public class SpeechTask {
    /**
     * Least similarity for a name to count as a match.
     */
    private static final double MIN_SIMILAR = 0.5;

    public static List<ThirdAppSpeechItem> executeAppEvent(Context context, String appName) {
        List<ThirdAppSpeechItem> items = new ArrayList<>();
        // Blank input matches nothing and returns an empty list, never null.
        if (appName == null || appName.trim().isEmpty()) {
            return items;
        }
        // Both sides are normalized the same way, so "My App!" and "myapp" compare equal.
        String spoken = normalize(appName);
        for (AppInfo info : new ArrayList<>(AppInfoManager.getInstance().getAllAppInfos())) {
            if (info == null || AppInfoManager.BLANK.equals(info.getPackage_name()) || info.getName() == null) {
                continue;
            }
            double similar = similar(spoken, normalize(info.getName()));
            if (similar >= MIN_SIMILAR) {
                ThirdAppSpeechItem item = new ThirdAppSpeechItem();
                item.setName(info.getName());
                item.setPackageName(info.getPackage_name());
                item.setSimilar(similar);
                // Duplicates are judged by ThirdAppSpeechItem.equals.
                if (!items.contains(item)) {
                    items.add(item);
                }
            }
        }
        // Highest similarity comes first. Collections.sort is stable, so ties keep list order.
        Collections.sort(items, (a, b) -> Double.compare(b.getSimilar(), a.getSimilar()));
        return items;
    }

    private static String normalize(String s) {
        // By default \p{Punct} and \p{Space} match only ASCII punctuation and whitespace.
        return s.replaceAll("\\p{Punct}|\\p{Space}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * 1 for equal names, otherwise the share of the longer name that the longest common substring
     * covers (a name holding the whole spoken name counts at least 0.8).
     */
    static double similar(String spoken, String name) {
        // A name that is only punctuation or spaces normalizes to empty and never matches.
        if (spoken.isEmpty() || name.isEmpty()) return 0;
        if (spoken.equals(name)) return 1;
        // dp[i][j] is the length of the common run ending at spoken[i-1] and name[j-1]. A mismatch
        // leaves 0 and breaks the run.
        int[][] dp = new int[spoken.length() + 1][name.length() + 1];
        int longest = 0;
        for (int i = 1; i <= spoken.length(); i++) {
            for (int j = 1; j <= name.length(); j++) {
                if (spoken.charAt(i - 1) == name.charAt(j - 1)) {
                    dp[i][j] = dp[i - 1][j - 1] + 1;
                    longest = Math.max(longest, dp[i][j]);
                }
            }
        }
        // Example: "maps" against "naps" gives 3/4 = 0.75. "map" against "mapsplus" gives 3/8 =
        // 0.375, which is raised to 0.8 below.
        double ratio = (double) longest / Math.max(spoken.length(), name.length());
        if (name.contains(spoken) || spoken.contains(name)) {
            ratio = Math.max(ratio, 0.8);
        }
        return ratio;
    }
}
