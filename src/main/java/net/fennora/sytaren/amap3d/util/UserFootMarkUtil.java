/*
 * Converts the trip data's outside forms to FootMarkModel and back: server history entries become
 * models, point text becomes LatLng, and a trip's track is appended to a UTF-8 text file and
 * looked up there by navigation code. writeToSdCard and getFootMarkGeoHashStrPointsByNative share
 * the line format, so changing one requires the same change in the other.
 */
package net.fennora.sytaren.amap3d.util;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.amap3d.database.model.FootMarkModel;
import net.fennora.sytaren.common.httpapi.response.FootMarkResponse;
import net.fennora.sytaren.geohash.GeoHash;
import net.fennora.sytaren.geohash.WGS84Point;
import net.fennora.sytaren.utils.L;

/**
 * Helpers of the trip pages: server trips to models, the local track file and point parsing.
 * The track file holds one "navigation code:geohash points" line per trip.
 */
public class UserFootMarkUtil {
    private static final String TAG = "UserFootMarkUtil";

    private UserFootMarkUtil() {
    }

    /**
     * A point from "latitude,longitude" (or "longitude,latitude" when the first value cannot be a
     * latitude) or from a geohash; null when the text is neither.
     */
    public static LatLng getLatLngPoint(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // A geohash piece has no comma and a three-part text has too many parts, so both fall
        // through to the geohash branch.
        String[] parts = text.split(",");
        if (parts.length == 2) {
            try {
                double first = Double.parseDouble(parts[0].trim());
                double second = Double.parseDouble(parts[1].trim());
                // A latitude lies within ±90, so a larger first value must be a longitude:
                // "116.4,39.9" gives LatLng(39.9, 116.4), while "39.9,116.4" is taken as is.
                return Math.abs(first) > 90 ? new LatLng(second, first) : new LatLng(first, second);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        WGS84Point point = GeoHash.getCoordinate(text.trim());
        if (point == null) {
            return null;
        }
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * Server trips as models; the end time is start plus spend time.
     */
    public static List<FootMarkModel> getFootMarkModelTypeData(List<FootMarkResponse.NaviHistory> histories) {
        List<FootMarkModel> result = new ArrayList<>();
        if (histories == null) {
            return result;
        }
        for (FootMarkResponse.NaviHistory item : histories) {
            FootMarkModel model = new FootMarkModel();
            model.setNavigation_code(item.getNavi_code());
            model.setOrigin_name(item.getOrigin_name());
            model.setDestination_name(item.getDestination_name());
            model.setDistance((float) item.getDistance());
            model.setMax_speed((float) item.getMax_sph());
            model.setNavigation_start_time(item.getStart_time());
            // Stored as an end time, so the model's useMillis works out to the spend time.
            model.setNavigation_end_time(item.getStart_time() + item.getSpend_time());
            result.add(model);
        }
        return result;
    }

    /**
     * "MM-dd HH:mm-HH:mm" of a trip.
     */
    public static String getFormatNavigationTime(Context context, long startTime, long endTime) {
        // Formatters are created on each call because SimpleDateFormat keeps mutable state and
        // must not be shared between threads; both use the device's default time zone.
        SimpleDateFormat day = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.CHINA);
        if (endTime <= 0) {
            return day.format(new Date(startTime));
        }
        // The end shows only the time of day, so a trip that passes midnight has no day shown for
        // its end.
        return day.format(new Date(startTime)) + "-" + time.format(new Date(endTime));
    }

    /**
     * The stored points of one trip, or null when the file has none.
     */
    public static String getFootMarkGeoHashStrPointsByNative(String path, String navigationCode) {
        File file = new File(path);
        if (TextUtils.isEmpty(navigationCode) || !file.exists()) {
            return null;
        }
        // The colon in the prefix keeps code "12" from matching a line for trip "123".
        String prefix = navigationCode + ":";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The first matching line wins; because writes only append, that is the earliest
                // stored track for the code.
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length());
                }
            }
        } catch (IOException e) {
            L.e(TAG, e);
        }
        return null;
    }

    /**
     * Appends the points of a trip to the track file.
     */
    public static void writeToSdCard(Context context, String path, String navigationCode, String points) {
        if (TextUtils.isEmpty(navigationCode) || TextUtils.isEmpty(points)) {
            return;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            L.e(TAG, "cannot create " + dir);
            return;
        }
        // The true argument opens the file in append mode, which keeps the other trips' lines.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            // Newlines are stripped from the points so the trip stays on the one line the reader
            // matches by prefix; nothing checks for an existing line with the same code.
            writer.write(navigationCode + ":" + points.replace("\n", "") + "\n");
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }
}
