/*
 * Turns LRC lyric text into a time-sorted map for lyric display, scanning each line's leading time
 * tags with one pattern.
 */
package net.fennora.sytaren.music.qq;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses LRC lyrics ("[mm:ss.xx]line", several time tags per line allowed) into start time in
 * milliseconds -> line, in time order. Lines without a time tag (title, artist tags) are skipped.
 */
public class QQMusicParser {
    /**
     * Minutes take 1 to 3 digits and seconds 1 to 2, with an optional fraction of 1 to 3 digits
     * after '.' or ':'.
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    public static Map<Integer, String> parseLyric(String lyric) {
        Map<Integer, String> result = new TreeMap<>();
        if (lyric == null) {
            return result;
        }
        for (String line : lyric.split("\\r?\\n")) {
            Matcher matcher = TIME_TAG.matcher(line);
            int end = 0;
            java.util.List<Integer> times = new java.util.ArrayList<>();
            // Tags count only while they follow one another from the start of the line; a tag
            // after text or after leading spaces is not read.
            while (matcher.find() && matcher.start() == end) {
                int minutes = Integer.parseInt(matcher.group(1));
                int seconds = Integer.parseInt(matcher.group(2));
                int millis = 0;
                String fraction = matcher.group(3);
                if (fraction != null) {
                    millis = Integer.parseInt(fraction);
                    // The fraction is scaled by its digit count: "[01:02.5]" gives 62000 + 500 =
                    // 62500 ms, while ".25" and ".250" both add 250.
                    if (fraction.length() == 1) {
                        millis *= 100;
                    } else if (fraction.length() == 2) {
                        millis *= 10;
                    }
                }
                times.add((minutes * 60 + seconds) * 1000 + millis);
                end = matcher.end();
            }
            if (times.isEmpty()) {
                continue;
            }
            String text = line.substring(end).trim();
            for (Integer time : times) {
                // Each tag of "[00:10.25][00:30.25]la" maps to "la"; a later line with the same
                // time replaces an earlier one.
                result.put(time, text);
            }
        }
        return result;
    }
}
