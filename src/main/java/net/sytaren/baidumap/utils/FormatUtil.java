/*
 * Formats a distance in metres as text, with unit strings chosen by context and screen type.
 */
package net.sytaren.baidumap.utils;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.fennora.sytaren.baidumap.R;

public class FormatUtil {

    public static String formatDistance(Context context, double meter) {
        // Chinese units are used for an Activity or a non-circular screen, English units
        // otherwise.
        boolean chinese = context instanceof Activity || !EngineBaiduBridge.getImpl().isScreenCircle();
        String kmStr = context.getString(chinese ? R.string.unit_km_ch : R.string.unit_km_en);
        String mStr = context.getString(chinese ? R.string.unit_m_ch : R.string.unit_m_en);
        double km = meter / 1000D;
        // For example, 150999 m gives "150" km through integer division, 850 m gives "850" m, and
        // 12345 m gives "12.3" km.
        if (km >= 100) {
            return String.format(Locale.getDefault(), "%d", (int) meter / 1000) + kmStr;
        } else if (km < 1) {
            return String.format(Locale.getDefault(), "%d", (int) meter) + mStr;
        }
        return String.format(Locale.getDefault(), "%.1f", km) + kmStr;
    }
}
