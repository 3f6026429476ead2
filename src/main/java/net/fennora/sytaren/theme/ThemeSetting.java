/*
 * Reads and writes theme settings in the private "theme" SharedPreferences file: the UI theme
 * mode, the map mode, the car-reported mode, the theme group and the last location, each under its
 * own key. Reads go through ThemeMode.convert or ThemeGroup.convert, so a missing or unknown
 * stored value becomes a fallback instead of an error. Writes use apply(), which commits to disk
 * asynchronously. isNightTime decides day or night from sunrise and sunset calendars by time of
 * day only.
 */
package net.fennora.sytaren.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.Calendar;

/**
 * 皮肤设置，存于 "theme" 偏好文件。ThemeManager 监听 THEME_MODE_VERSION1 与 MAP_MODE 两个键。
 */
public final class ThemeSetting {
    private static final String FILE_NAME = "theme";
    private static final String KEY_THEME_MODE = "THEME_MODE_VERSION1";
    private static final String KEY_MAP_MODE = "MAP_MODE";
    private static final String KEY_CAR_MODE = "CAR_MODE";
    private static final String KEY_THEME_GROUP = "THEME_GROUP";
    private static final String KEY_LATITUDE = "THEME_LATITUDE";
    private static final String KEY_LONGITUDE = "THEME_LONGITUDE";
    /**
     * 无日出日落时间时，白天为 6:00 至 18:00
     */
    private static final int DEFAULT_SUNRISE_MINUTE = 6 * 60;
    private static final int DEFAULT_SUNSET_MINUTE = 18 * 60;

    // 未设置时的默认模式，宿主可在 ThemeManager.init 之前修改
    private static volatile ThemeMode sThemeDefaultMode = ThemeMode.AUTO;
    /**
     * The map falls back to AUTO and the phone UI to DARK unless the setters below change them.
     * Volatile, so a change from another thread is seen.
     */
    private static volatile ThemeMode sMapThemeDefaultMode = ThemeMode.AUTO;
    private static volatile ThemeMode sPhoneThemeDefaultMode = ThemeMode.DARK;

    private ThemeSetting() {
    }

    /**
     * Looked up on every call. The platform returns one shared instance per file name, so a
     * listener registered through one call sees writes made through another.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setThemeDefaultMode(ThemeMode mode) {
        sThemeDefaultMode = mode;
    }

    public static void setMapThemeDefaultMode(ThemeMode mode) {
        sMapThemeDefaultMode = mode;
    }

    public static void setPhoneThemeDefaultMode(ThemeMode mode) {
        sPhoneThemeDefaultMode = mode;
    }

    public static ThemeMode getThemeMode(Context context) {
        return ThemeMode.convert(sp(context).getString(KEY_THEME_MODE, null), sThemeDefaultMode);
    }

    public static void setThemeMode(Context context, ThemeMode mode) {
        // Stored by name(), and convert matches on the same name, so renaming a ThemeMode constant
        // turns old stored values into the default.
        sp(context).edit().putString(KEY_THEME_MODE, mode.name()).apply();
    }

    public static boolean isThemeModeAuto(Context context) {
        return getThemeMode(context) == ThemeMode.AUTO;
    }

    public static ThemeMode getMapMode(Context context) {
        return ThemeMode.convert(sp(context).getString(KEY_MAP_MODE, null), sMapThemeDefaultMode);
    }

    public static void setMapMode(Context context, ThemeMode mode) {
        sp(context).edit().putString(KEY_MAP_MODE, mode.name()).apply();
    }

    public static boolean isMapModeAuto(Context context) {
        return getMapMode(context) == ThemeMode.AUTO;
    }

    /**
     * 手机界面的皮肤模式，不存储
     */
    public static ThemeMode getPhoneThemeMode() {
        return sPhoneThemeDefaultMode;
    }

    /**
     * 车机上报的皮肤模式
     */
    public static void setCarMode(Context context, ThemeMode mode) {
        sp(context).edit().putString(KEY_CAR_MODE, mode.name()).apply();
    }

    public static ThemeMode getCarThemeMode(Context context) {
        // Until the car reports a mode, this reads as AUTO rather than any configurable default.
        return ThemeMode.convert(sp(context).getString(KEY_CAR_MODE, null), ThemeMode.AUTO);
    }

    public static ThemeGroup getThemeGroup(Context context) {
        // Stored as the group's int value. An absent key reads as DEFAULT's 200, and an unknown
        // number also gives DEFAULT.
        return ThemeGroup.convert(sp(context).getInt(KEY_THEME_GROUP, ThemeGroup.DEFAULT.value()));
    }

    public static void setThemeGroup(Context context, ThemeGroup group) {
        sp(context).edit().putInt(KEY_THEME_GROUP, group.value()).apply();
    }

    /**
     * 上次定位，未定位过返回 null
     */
    public static Location getThemeLocation(Context context) {
        SharedPreferences sp = sp(context);
        // Both keys must be present, so a half-written location reads as none instead of a 0
        // coordinate.
        if (!sp.contains(KEY_LATITUDE) || !sp.contains(KEY_LONGITUDE)) {
            return null;
        }
        return new Location(sp.getString(KEY_LATITUDE, "0"), sp.getString(KEY_LONGITUDE, "0"));
    }

    public static void setThemeLocation(Context context, Location location) {
        // toPlainString avoids exponent notation, so the stored text is a plain decimal that the
        // Location string constructor reads back.
        sp(context).edit()
                .putString(KEY_LATITUDE, location.getLatitude().toPlainString())
                .putString(KEY_LONGITUDE, location.getLongitude().toPlainString())
                .apply();
    }

    public static void registerThemeChangedListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        sp(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void removeThemeChangedListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // A null context is ignored here, while registration needs a non-null one.
        if (context != null) {
            sp(context).unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Night is before sunrise or after sunset, by time of day; without sun times 6:00-18:00 is day.
     */
    public static boolean isNightTime(Calendar sunrise, Calendar sunset) {
        // Null calendars fall back to 6:00 (minute 360) and 18:00 (minute 1080).
        int sunriseMinute = sunrise == null ? DEFAULT_SUNRISE_MINUTE : minuteOfDay(sunrise);
        int sunsetMinute = sunset == null ? DEFAULT_SUNSET_MINUTE : minuteOfDay(sunset);
        int now = minuteOfDay(Calendar.getInstance());
        // Only hour and minute count; dates are ignored. Example: with sunrise 6:30 (390) and
        // sunset 18:45 (1125), 19:00 is 1140 >= 1125 and 6:29 is 389 < 390, so both are night,
        // while 12:00 is day. The sunset minute itself already counts as night.
        return now < sunriseMinute || now >= sunsetMinute;
    }

    private static int minuteOfDay(Calendar calendar) {
        // HOUR_OF_DAY runs 0-23, so the result is 0 to 1439 in the calendar's own time zone.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }
}
