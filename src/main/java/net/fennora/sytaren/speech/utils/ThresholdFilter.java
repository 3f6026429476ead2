/*
 * Reads the wake word thresholds stored for this app's channel and merges them into the caller's
 * map. A level already in the map for the same word is overwritten.
 */
package net.fennora.sytaren.speech.utils;

import android.content.Context;

import java.util.Map;

import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Wake word thresholds set for the app's channel (settings key "mvw_threshold_&lt;channel&gt;",
 * "word:level,word:level") go into the engine's threshold map.
 */
public class ThresholdFilter {
    public static void putWordByChannel(Context context, Map<String, Integer> thresholds) {
        if (context == null || thresholds == null) {
            return;
        }
        String channel = ChannelUtil.getLinkChannel(context);
        String value = SpUtil.getString(context, "mvw_threshold_" + channel, "");
        if (value == null || value.isEmpty()) {
            return;
        }
        // For example, "hi:5, go :3,bad" puts hi=5 and go=3 after trimming. bad has no colon and
        // is skipped, as is any level that is not a number. A repeated word keeps its last level.
        for (String pair : value.split(",")) {
            String[] parts = pair.split(":");
            if (parts.length == 2) {
                try {
                    thresholds.put(parts[0].trim(), Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }
}
