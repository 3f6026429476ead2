/*
 * Chooses a dark or light theme package for three separate channels (main, map and phone), loads
 * the chosen package archive into its own Resources, and tells registered listeners when a
 * channel's theme changes. Startup runs readConfig, then copyAssetTheme2File, then updateSunTime,
 * then resolves all three themes, then starts the timer and registers the preference and
 * time-change listeners. A channel's choice comes from the active ThemeGroup's dark/light pair and
 * that channel's ThemeMode; AUTO defers to the car night flag, else to today's sunrise and sunset.
 * Preference changes, minute timer ticks, clock changes, the car night flag, location updates and
 * group changes all end in checkCallback*, which swaps the theme and notifies listeners only when
 * the resolved theme differs from the current one.
 */
package net.fennora.sytaren.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance registers itself with ThemeSetting as a preference listener during init, so
 * onSharedPreferenceChanged only fires after that startup work has run.
 */
public class ThemeManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "ThemeManager";
    /**
     * Group -> (DARK/LIGHT -> Theme) table filled by readConfig; getUpdatedTheme,
     * copyAssetTheme2File and forceGet*Theme read from it, and a later readConfig replaces an
     * existing group's entry rather than merging into it.
     */
    private static final Map<ThemeGroup, Map<ThemeType, Theme>> mThemeConfigMap = new HashMap<>();
    /**
     * Source codes select which ThemeSetting mode getThemeMode reads; SOURCE_THEME_CAR maps to the
     * car theme mode and any unknown code falls back to the phone mode.
     */
    private static final int SOURCE_THEME = 10;
    private static final int SOURCE_THEME_MAP = 20;
    private static final int SOURCE_THEME_PHONE = 30;
    private static final int SOURCE_THEME_CAR = 40;
    /**
     * Created lazily by get(); every caller shares this one instance and its theme, listener and
     * timer state.
     */
    private static ThemeManager sInstance; // 单例实例
    /**
     * Car night states held in carNightMode: NONE lets AUTO follow the sun times, while DAY and
     * NIGHT override them with LIGHT and DARK respectively.
     */
    private static final int CAR_NIGHT_MODE_NONE = 0;
    private static final int CAR_NIGHT_MODE_DAY = 1;
    private static final int CAR_NIGHT_MODE_NIGHT = 2;
    // context
    Context mAppContext; // application context
    // resources
    private Resources mAppResources;
    // car night mode
    private int carNightMode = CAR_NIGHT_MODE_NONE;
    // sun day and night time
    private Calendar mSunriseCalendar;
    /**
     * Sunrise and sunset for the day updateSunTime last ran; both stay null until a location is
     * known, and only then are they passed to ThemeSetting.isNightTime.
     */
    private Calendar mSunsetCalendar;
    // 皮肤
    private Theme mTheme = new Theme(ThemeGroup.DEFAULT, ThemeType.DARK, "", "");
    // 导航皮肤
    private Theme mMapTheme = new Theme(ThemeGroup.DEFAULT, ThemeType.LIGHT, "", "");
    // 手机皮肤
    private Theme mPhoneTheme = new Theme(ThemeGroup.DEFAULT, ThemeType.DARK, "", "");
    // 皮肤分类
    private ThemeGroup mThemeGroup = ThemeGroup.DEFAULT;
    // 皮肤监听
    private final LinkedHashSet<OnThemeChangedListener> mThemeListenerContainer = new LinkedHashSet<>();
    // 导航皮肤监听
    private final LinkedHashSet<OnThemeChangedListener> mMapThemeListenerContainer = new LinkedHashSet<>();
    // 手机皮肤监听
    private final LinkedHashSet<OnThemeChangedListener> mPhoneThemeListenerContainer = new LinkedHashSet<>();
    // check theme Handler
    private TimeHandler mTimeHandler;
    // time changed receiver
    private TimeChangedReceiver mTimeChangedReceiver;
    // custom theme config
    private CustomThemeConfig mCustomThemeConfig;
    /**
     * Runs the init work on its own HandlerThread (named by TAG) unless the host package is one of
     * the two names checked in init.
     */
    private Handler initHandler;

    /**
     * 构造方法
     */
    private ThemeManager() {
        // The thread is started before its looper is read, because getLooper only returns once the
        // thread is running.
        HandlerThread initThread = new HandlerThread(TAG);
        initThread.start();
        initHandler = new Handler(initThread.getLooper());
    }

    /**
     * 获取实例
     *
     * @return ThemeManager
     */
    public static ThemeManager get() {
        // The outer null check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from creating two instances.
        if (sInstance == null) {
            synchronized (ThemeManager.class) {
                if (sInstance == null) {
                    sInstance = new ThemeManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Same as the three-argument init, passing no wallpaper config to WallpaperManager.
     */
    public final void init(Context context, CustomThemeConfig customThemeConfig) {
        init(context, customThemeConfig, null);
    }

    public final void init(final Context context, final CustomThemeConfig customThemeConfig, final CustomWallpaperConfig customWallpaperConfig) {
        // Context, resources and group are set on the calling thread, so they are already in place
        // when the deferred runnable or any getter runs.
        ThemeLog.d(TAG, String.format("init() context:%s, customThemeConfig:%s, start ->", context, customThemeConfig));
        mAppContext = context.getApplicationContext();
        mAppResources = mAppContext.getResources();
        mCustomThemeConfig = customThemeConfig;
        // A custom config always selects the CUSTOM group; without one the stored group is read
        // back from settings.
        if (mCustomThemeConfig == null) {
            mThemeGroup = ThemeSetting.getThemeGroup(mAppContext);
        } else {
            mThemeGroup = ThemeGroup.CUSTOM;
        }
        // The steps depend on their order: getUpdatedTheme throws unless readConfig has put the
        // active group in the table, the resources loaded by update*Theme need the copied files,
        // and AUTO mode needs sun times before themes are resolved.
        Runnable runnable = () -> {
            long start = System.currentTimeMillis();

            // read config
            readConfig(customThemeConfig);
            // copy assets theme file 2 file
            copyAssetTheme2File(context);
            // init sun time
            updateSunTime(ThemeSetting.getThemeLocation(mAppContext));
            // updateTheme
            updateTheme(getUpdatedTheme(SOURCE_THEME));
            // The map and phone channels are resolved from the same group table; only the
            // ThemeMode each one reads differs.
            updateMapTheme(getUpdatedTheme(SOURCE_THEME_MAP));
            updatePhoneTheme(getUpdatedTheme(SOURCE_THEME_PHONE));
            // check
            checkThemeAutoMode();
            // register
            ThemeSetting.registerThemeChangedListener(mAppContext, get());
            // register time changed receiver
            registerTimeChangedReceiver();
            WallpaperManager.get().init(context, customWallpaperConfig);
            ThemeLog.d(TAG, "init() end -> cost: " + (System.currentTimeMillis() - start));
        };

        // For the two listed package names init finishes everything before it returns; for any
        // other caller it returns at once, and until the posted runnable runs, getTheme still
        // returns the placeholder theme.
        if ("net.fennora.sytaren.neutral".equals(context.getPackageName()) || "net.fennora.sytaren".equals(context.getPackageName())) {
            runnable.run();
        } else {
            initHandler.post(runnable);
        }
    }

    /**
     * Stops the timer, removes both listeners, drops every listener and releases the three current
     * themes; the config table, group and singleton are kept.
     */
    public void destroy() {
        ThemeLog.d(TAG, "destroy()");
        stopAutoModeTimer();
        ThemeSetting.removeThemeChangedListener(mAppContext, this);
        unRegisterTimeChangedReceiver();
        mThemeListenerContainer.clear();
        mMapThemeListenerContainer.clear();
        mPhoneThemeListenerContainer.clear();
        mTheme.releaseResources();
        mMapTheme.releaseResources();
        mPhoneTheme.releaseResources();
    }

    /***
     * read config
     */
    private static void readConfig(CustomThemeConfig customThemeConfig) {
        // Without a custom config, each JSON entry supplies an int themeGroup, an assetsDir and
        // dark/light file names; a missing key comes back from optString as an empty string and
        // that theme is later skipped when the file path is built.
        try {
            if (customThemeConfig == null) {
                JSONArray array = ThemeConfigKt.getTHEME_CONFIG_JSON_ARRAY();
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject yields null for an entry that is not an object; the resulting
                    // exception is caught below, which stops the loop but keeps the groups already
                    // added.
                    JSONObject object = array.optJSONObject(i);
                    ThemeGroup themeGroup = ThemeGroup.convert(object.optInt("themeGroup"));
                    String dir = object.optString("assetsDir");
                    String darkFileName = object.optString("darkAssetsFileName");
                    String lightFileName = object.optString("lightAssetsFileName");
                    Map<ThemeType, Theme> themeMaps = new HashMap<>();
                    themeMaps.put(ThemeType.DARK, new Theme(themeGroup, ThemeType.DARK, dir, darkFileName));
                    themeMaps.put(ThemeType.LIGHT, new Theme(themeGroup, ThemeType.LIGHT, dir, lightFileName));
                    mThemeConfigMap.put(themeGroup, themeMaps);
                }
            } else {
                // A custom config registers only the CUSTOM group, taking its dir and file names
                // from the config object.
                ThemeGroup themeGroup = ThemeGroup.CUSTOM;
                String dir = customThemeConfig.getAssetsDir();
                Map<ThemeType, Theme> themeMaps = new HashMap<>();
                themeMaps.put(ThemeType.DARK, new Theme(themeGroup, ThemeType.DARK, dir, customThemeConfig.getDarkAssetsFileName()));
                themeMaps.put(ThemeType.LIGHT, new Theme(themeGroup, ThemeType.LIGHT, dir, customThemeConfig.getLightAssetsFileName()));
                mThemeConfigMap.put(themeGroup, themeMaps);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ThemeLog.e(TAG, e);
        }
    }

    /**
     * 复制皮肤到文件  用于读取
     *
     * @param context 环境
     */
    private static void copyAssetTheme2File(Context context) {
        // Copies every configured theme asset to its file under the external files dir,
        // overwriting any earlier copy, so that updateThemeParams can later load it by absolute
        // path.
        long start = System.currentTimeMillis();
        Map<ThemeGroup, Map<ThemeType, Theme>> mThemeConfigMap = ThemeManager.mThemeConfigMap;
        if (mThemeConfigMap.size() > 0) {
            AssetManager assetManager = context.getAssets();

            for (Map<ThemeType, Theme> values : mThemeConfigMap.values()) {
                for (Theme theme : values.values()) {
                    String themeFileName = theme.fileName();
                    File file = getThemeFilePath(context, theme.dir(), themeFileName);
                    // A null path means an empty file name or a directory that could not be
                    // created; that theme is skipped and the loop goes on.
                    if (file == null) {
                        continue;
                    }
                    try {
                        String themeDir = theme.dir();
                        // The asset path is "dir/file" when a dir is set, e.g. dir "skins" and
                        // file "dark.apk" open "skins/dark.apk"; otherwise the bare file name is
                        // opened from the assets root.
                        if (themeDir != null && themeDir.length() > 0) {
                            themeFileName = String.format("%s/%s", themeDir, themeFileName);
                        }
                        ThemeLog.d(TAG, String.format("ready copy %s", themeFileName));
                        InputStream inputStream = assetManager.open(themeFileName);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        int hasReadLength;
                        // 2 << 10 is 2048, so each read moves at most 2048 bytes.
                        byte[] bytes = new byte[2 << 10];
                        while ((hasReadLength = inputStream.read(bytes)) != -1) {
                            fileOutputStream.write(bytes, 0, hasReadLength);
                        }
                        inputStream.close();
                        fileOutputStream.close();
                        ThemeLog.d(TAG, String.format("copy success %s -> %s", themeFileName, file.getAbsolutePath()));
                    } catch (IOException e) {
                        // A failed copy is only logged; the next theme is still tried, and
                        // updateThemeParams later reports the missing file for this one.
                        ThemeLog.w(TAG, String.format("copy failed because %s -> %s", e.getMessage(), e.getClass().getSimpleName()));
                    }
                }
            }
        }
        ThemeLog.d(TAG, "copyAssetTheme2File() cost: " + (System.currentTimeMillis() - start));
    }

    /**
     * 获取皮肤文件路径
     *
     * @param context   环境
     * @param dir       文件夹
     * @param themeFile 皮肤名称
     * @return File
     */
    private static File getThemeFilePath(Context context, String dir, String themeFile) {
        // Maps (dir, file) to a File under the external files dir, creating the subdirectory when
        // needed; both the copy step and the loader call it, so both resolve the same location.
        if (themeFile == null || themeFile.length() <= 0) {
            return null;
        }
        File filesDir = context.getExternalFilesDir("");
        if (dir == null || dir.length() <= 0) {
            return new File(filesDir, themeFile);
        }
        File subDir = new File(filesDir, dir);
        // mkdirs runs only when the directory is absent; if it fails, null is returned and callers
        // treat the theme as unavailable.
        if (subDir.exists()) {
            return new File(subDir, themeFile);
        } else {
            boolean mkdirs = subDir.mkdirs();
            if (mkdirs) {
                return new File(subDir, themeFile);
            } else {
                ThemeLog.e(TAG, String.format("getThemeFilePath() mkdirs failed dir:%s", subDir.getAbsolutePath()));
            }
        }
        return null;
    }

    /**
     * 根据地址更新日出日落时间
     *
     * @param themeLocation 地址
     */
    private void updateSunTime(Location themeLocation) {
        // A null location keeps the previous sun times, which stay null until a location arrives.
        // Only init and setThemeLocation call this, so the times stay those of that day until one
        // of them runs again.
        if (themeLocation != null) {
            SunriseSunsetCalculator sunriseSunsetCalculator = new SunriseSunsetCalculator(themeLocation, TimeZone.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            mSunriseCalendar = sunriseSunsetCalculator.getOfficialSunriseCalendarForDate(calendar);
            mSunsetCalendar = sunriseSunsetCalculator.getOfficialSunsetCalendarForDate(calendar);
        }
    }

    /**
     * 获取皮肤模式
     *
     * @param source 来源
     * @return ThemeMode
     */
    private ThemeMode getThemeMode(int source) {
        // Maps a source code to the ThemeSetting mode for that channel; unlike the others, the
        // phone mode is read without a context.
        switch (source) {
            case SOURCE_THEME:
                return ThemeSetting.getThemeMode(mAppContext);
            case SOURCE_THEME_MAP:
                return ThemeSetting.getMapMode(mAppContext);
            case SOURCE_THEME_CAR:
                return ThemeSetting.getCarThemeMode(mAppContext);
            case SOURCE_THEME_PHONE:
                return ThemeSetting.getPhoneThemeMode();
            default:
                return ThemeSetting.getPhoneThemeMode();
        }
    }

    /**
     * 获取更新后theme
     *
     * @return Theme
     */
    private synchronized Theme getUpdatedTheme(int source) {
        // Throws when the active group is missing from the table, e.g. a group set through
        // setThemeGroup that readConfig never loaded, or any call made before readConfig.
        Theme updatedTheme;
        Map<ThemeType, Theme> groupThemeArray = mThemeConfigMap.get(mThemeGroup);
        if (groupThemeArray == null || groupThemeArray.size() <= 0) {
            throw new RuntimeException("getUpdatedTheme() groupThemeArray null");
        }
        ThemeMode mode = getThemeMode(source);
        // AUTO resolution, e.g. carNightMode NONE with isNightTime returning true selects DARK,
        // while carNightMode DAY selects LIGHT whatever the sun times.
        if (mode == ThemeMode.AUTO) {
            if (carNightMode == CAR_NIGHT_MODE_NIGHT) {
                updatedTheme = groupThemeArray.get(ThemeType.DARK);
            } else if (carNightMode == CAR_NIGHT_MODE_DAY) {
                updatedTheme = groupThemeArray.get(ThemeType.LIGHT);
            } else {
                if (ThemeSetting.isNightTime(mSunriseCalendar, mSunsetCalendar)) {
                    updatedTheme = groupThemeArray.get(ThemeType.DARK);
                } else {
                    updatedTheme = groupThemeArray.get(ThemeType.LIGHT);
                }
            }
        } else {
            // Any mode other than AUTO or LIGHT resolves to DARK.
            if (mode == ThemeMode.LIGHT) {
                updatedTheme = groupThemeArray.get(ThemeType.LIGHT);
            } else {
                updatedTheme = groupThemeArray.get(ThemeType.DARK);
            }
        }
        // A new Theme is built from the table entry, so each update installs a fresh object and
        // checkCallback* compares it with the current one using equals.
        return new Theme(updatedTheme);
    }

    /**
     * 更新皮肤
     *
     * @param theme 当前需要更新的皮肤
     */
    private synchronized void updateTheme(Theme theme) {
        // The outgoing theme's resources are released before the swap; listeners are not notified
        // here, since checkCallbackTheme and init handle that.
        mTheme.releaseResources();
        mTheme = theme;
        updateThemeParams(mTheme);
        ThemeLog.d(TAG, "updateTheme() theme: " + mTheme);
    }

    /**
     * 更新导航皮肤
     *
     * @param mapTheme 导航theme
     */
    private synchronized void updateMapTheme(Theme mapTheme) {
        // Same release-then-swap sequence as updateTheme, applied to the map channel.
        mMapTheme.releaseResources();
        mMapTheme = mapTheme;
        updateThemeParams(mMapTheme);
        ThemeLog.d(TAG, "updateMapTheme() mapTheme: " + mMapTheme);
    }

    /**
     * 更新手机皮肤
     *
     * @param phoneTheme phone theme
     */
    private synchronized void updatePhoneTheme(Theme phoneTheme) {
        // Same release-then-swap sequence as updateTheme, applied to the phone channel.
        mPhoneTheme.releaseResources();
        mPhoneTheme = phoneTheme;
        updateThemeParams(mPhoneTheme);
        ThemeLog.d(TAG, "updatePhoneTheme() phoneTheme: " + mPhoneTheme);
    }

    /**
     * 设置皮肤参
     *
     * @param theme 皮肤
     */
    private synchronized void updateThemeParams(Theme theme) {
        // Loads the theme's package archive, sets its package name from the archive, and gives it
        // a Resources built on a new AssetManager with the app's display metrics and
        // configuration. Any failure is logged and leaves the theme without those values.
        try {
            // The DEFAULT dark theme never loads an archive, so its package name and resources are
            // never set here.
            if (theme.group() == ThemeGroup.DEFAULT && theme.type() == ThemeType.DARK) {
                return;
            }
            if (mAppContext == null) {
                ThemeLog.w(TAG, "updateTheme() mAppContext null");
                return;
            }
            if (mAppResources == null) {
                ThemeLog.w(TAG, "updateTheme() mAppResources null");
                return;
            }

            File themeFile = getThemeFilePath(mAppContext, theme.dir(), theme.fileName());
            if (themeFile == null) {
                ThemeLog.w(TAG, "updateTheme() themeFile null mTheme: " + theme);
                return;
            }

            // A missing file usually means copyAssetTheme2File could not copy it or has not run
            // yet.
            if (!themeFile.exists()) {
                ThemeLog.w(TAG, "updateTheme() themeFile not exists " + themeFile.getAbsolutePath());
                return;
            }

            String themeFilePath = themeFile.getAbsolutePath();
            // Returns null when the file cannot be parsed as a package archive, and the theme then
            // keeps no package name or resources.
            PackageInfo packageInfo = mAppContext.getPackageManager().getPackageArchiveInfo(themeFilePath, PackageManager.GET_ACTIVITIES);
            if (packageInfo == null) {
                ThemeLog.w(TAG, "updateTheme() packageInfo null");
                return;
            }
            theme.setPackageName(packageInfo.packageName);
            // addAssetPath is not part of the public AssetManager API, so it is looked up by
            // reflection; if it cannot be found or invoked, the catch below logs the exception.
            Method addAssetPathMethod = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            addAssetPathMethod.setAccessible(true);
            AssetManager assetManager = AssetManager.class.newInstance();
            addAssetPathMethod.invoke(assetManager, themeFilePath);
            theme.setResources(new Resources(assetManager, mAppResources.getDisplayMetrics(), mAppResources.getConfiguration()));
        } catch (Exception e) {
            e.printStackTrace();
            ThemeLog.e(TAG, e);
        }
    }

    /**
     * 获取当前皮肤
     *
     * @return Theme
     */
    public Theme getTheme() {
        return getTheme(null);
    }

    /**
     * The argument is ignored; this returns the same current main theme as getTheme().
     */
    public Theme getTheme(Context context) {
        return mTheme;
    }

    /**
     * The flag is ignored; no update is triggered and the current main theme is returned.
     */
    public Theme getTheme(boolean update) {
        return mTheme;
    }

    /**
     * 获取当前导航皮肤
     *
     * @return Theme
     */
    public Theme getMapTheme() {
        return mMapTheme;
    }

    /**
     * 获取當前手機皮肤
     *
     * @return Theme
     */
    public Theme getPhoneTheme() {
        return mPhoneTheme;
    }

    /**
     * 强制获取DarkTheme
     *
     * @return dark theme
     */
    public synchronized Theme forceGetDarkTheme() {
        // Looks up the group of the current theme rather than mThemeGroup, loads resources into
        // the table's own entry instead of a copy, and fails with a NullPointerException when that
        // group is not in the table.
        Map<ThemeType, Theme> groupThemeArray = mThemeConfigMap.get(mTheme.group());
        Theme darkTheme = groupThemeArray.get(ThemeType.DARK);
        updateThemeParams(darkTheme);
        return darkTheme;
    }

    /**
     * 强制获取LightTheme
     *
     * @return light theme
     */
    public synchronized Theme forceGetLightTheme() {
        // Same lookup and loading as forceGetDarkTheme, but for the LIGHT entry.
        Map<ThemeType, Theme> groupThemeArray = mThemeConfigMap.get(mTheme.group());
        Theme lightTheme = groupThemeArray.get(ThemeType.LIGHT);
        updateThemeParams(lightTheme);
        return lightTheme;
    }

    /**
     * 皮肤 group
     *
     * @return ThemeGroup
     */
    ThemeGroup getThemeGroup() {
        return mThemeGroup;
    }

    /**
     * True when the active group pins the mode to dark or light.
     */
    public boolean isForceTheme() {
        return mThemeGroup.forceDark() || mThemeGroup.forceLight();
    }

    /**
     * Does nothing when the group is unchanged. CUSTOM is not persisted to settings, and groups
     * flagged fixWallpaper reset the wallpaper.
     */
    public void setThemeGroup(ThemeGroup themeGroup) {
        if (mThemeGroup != themeGroup) {
            mThemeGroup = themeGroup;
            if (mThemeGroup != ThemeGroup.CUSTOM) {
                ThemeSetting.setThemeGroup(mAppContext, mThemeGroup);
            }
            if (mThemeGroup.fixWallpaper()) {
                WallpaperManager.get().resetWallpaper();
            }
            // Forced groups write the mode into settings instead of rechecking the main theme
            // here; the map and phone channels are rechecked in every case.
            if (mThemeGroup.forceDark()) {
                ThemeSetting.setThemeMode(mAppContext, ThemeMode.DARK);
            } else if (mThemeGroup.forceLight()) {
                ThemeSetting.setThemeMode(mAppContext, ThemeMode.LIGHT);
            } else {
                checkCallbackTheme();
            }
            checkCallbackMapTheme();
            checkCallbackPhoneTheme();
        }
    }

    /**
     * Returns to DEFAULT, or to CUSTOM when init was given a custom config.
     */
    public void resetThemeGroup() {
        if (mCustomThemeConfig == null) {
            setThemeGroup(ThemeGroup.DEFAULT);
        } else {
            setThemeGroup(ThemeGroup.CUSTOM);
        }
    }

    /**
     * 配置改变
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the main and map mode keys are handled; for each, the timer is re-evaluated first,
        // then the channel's theme is rechecked, then listeners hear the raw mode. Any other key
        // is ignored.
        if ("THEME_MODE_VERSION1".equals(key)) {
            checkThemeAutoMode();
            checkCallbackTheme();
            callbackThemeMode();
        } else if ("MAP_MODE".equals(key)) {
            checkThemeAutoMode();
            checkCallbackMapTheme();
            callbackMapMode();
        }
    }

    /**
     * 检测是否需要更新 并回调
     */
    private synchronized void checkCallbackTheme() {
        // A candidate theme is resolved on every call; if it equals the current one it is
        // discarded, so unchanged checks cost no resource loading and send no callbacks.
        Theme updatedTheme = getUpdatedTheme(SOURCE_THEME);
        if (mTheme.equals(updatedTheme)) {
            ThemeLog.v(TAG, "callbackCheckTheme() return because theme same currentTheme: " + mTheme + " updatedTheme: " + updatedTheme);
        } else {
            updateTheme(updatedTheme);
            callbackListener();
        }
    }

    /**
     * 检测是否需要更新导航皮肤 并回调
     */
    private synchronized void checkCallbackMapTheme() {
        // Map-channel version of checkCallbackTheme.
        Theme updatedTheme = getUpdatedTheme(SOURCE_THEME_MAP);
        if (mMapTheme.equals(updatedTheme)) {
            ThemeLog.v(TAG, "callbackCheckMapTheme() return because theme same currentMapTheme: " + mMapTheme + " updatedTheme: " + updatedTheme);
        } else {
            updateMapTheme(updatedTheme);
            callbackMapListener();
        }
    }

    /**
     * 检测是否需要更新手机皮肤并回调
     */
    private synchronized void checkCallbackPhoneTheme() {
        // Phone-channel version of checkCallbackTheme; the minute timer and the clock-change
        // receiver never call it.
        Theme updatedTheme = getUpdatedTheme(SOURCE_THEME_PHONE);
        if (mPhoneTheme.equals(updatedTheme)) {
            ThemeLog.v(TAG, "checkCallbackPhoneTheme() return because theme same currentPhoneTheme: " + mPhoneTheme + " updatedTheme: " + updatedTheme);
        } else {
            updatePhoneTheme(updatedTheme);
            callbackPhoneListener();
        }
    }

    /**
     * 回调车机导航模式配置变化
     */
    private synchronized void callbackMapMode() {
        // Map listeners get the raw ThemeMode (AUTO included), not the resolved theme.
        ThemeMode mapMode = ThemeSetting.getMapMode(mAppContext);
        ThemeLog.v(TAG, "callbackMapMode() Thread: " + Thread.currentThread() + " mapMode: " + mapMode);
        // Listeners are iterated over a copy, so one that adds or removes listeners during its
        // callback does not break the loop.
        ArrayList<OnThemeChangedListener> listeners = new ArrayList<>(mMapThemeListenerContainer);
        for (OnThemeChangedListener onThemeChangedListener : listeners) {
            onThemeChangedListener.onThemeModeChanged(mapMode);
        }
    }


    /**
     * 回调车机模式配置变化
     */
    private synchronized void callbackThemeMode() {
        // Main-channel version of callbackMapMode, reporting the main ThemeMode.
        ThemeMode mode = ThemeSetting.getThemeMode(mAppContext);
        ThemeLog.v(TAG, "callbackThemeMode() Thread: " + Thread.currentThread() + " mode: " + mode);
        ArrayList<OnThemeChangedListener> listeners = new ArrayList<>(mThemeListenerContainer);
        for (OnThemeChangedListener onThemeChangedListener : listeners) {
            onThemeChangedListener.onThemeModeChanged(mode);
        }
    }

    /**
     * 回调
     */
    private void callbackListener() {
        // Not synchronized itself, but only called from synchronized methods, so it runs under the
        // manager's lock and on whatever thread triggered the check.
        ThemeLog.v(TAG, "callbackListener() Thread: " + Thread.currentThread() + " mTheme: " + mTheme);
        ArrayList<OnThemeChangedListener> listeners = new ArrayList<>(mThemeListenerContainer);
        for (OnThemeChangedListener listener : listeners) {
            listener.onThemeChanged(mTheme);
        }
    }

    /**
     * 导航皮肤回调
     */
    private void callbackMapListener() {
        // Same snapshot-and-notify pattern as callbackListener, for the map listeners.
        ThemeLog.v(TAG, "callbackMapListener() Thread: " + Thread.currentThread() + " mMapTheme: " + mMapTheme);
        ArrayList<OnThemeChangedListener> listeners = new ArrayList<>(mMapThemeListenerContainer);
        for (OnThemeChangedListener listener : listeners) {
            listener.onThemeChanged(mMapTheme);
        }
    }

    /**
     * 手机皮肤回调
     */
    private void callbackPhoneListener() {
        // Same snapshot-and-notify pattern as callbackListener, for the phone listeners.
        ThemeLog.v(TAG, "callbackPhoneListener() Thread: " + Thread.currentThread() + " mPhoneTheme: " + mPhoneTheme);
        ArrayList<OnThemeChangedListener> listeners = new ArrayList<>(mPhoneThemeListenerContainer);
        for (OnThemeChangedListener listener : listeners) {
            listener.onThemeChanged(mPhoneTheme);
        }
    }

    /**
     * add theme change  listener
     *
     * @param listener OnThemeChangedListener
     */
    public final synchronized void addThemeChangeListener(OnThemeChangedListener listener) {
        // A new listener is told the current theme at once, under the lock; adding a listener that
        // is already registered does nothing and sends no second callback.
        if (!mThemeListenerContainer.contains(listener)) {
            boolean add = mThemeListenerContainer.add(listener);
            listener.onThemeChanged(mTheme);
            ThemeLog.v(TAG, "addThemeChangeListener() listener: " + listener + " add() ret: " + add);
        }
    }

    /**
     * add theme change listener
     *
     * @param context  app application context
     * @param listener OnThemeChangedListener
     */
    public final synchronized void addThemeChangeListener(Context context, OnThemeChangedListener listener) {
        // The context is ignored.
        addThemeChangeListener(listener);
    }

    /**
     * remove theme change listener
     *
     * @param context  app application context
     * @param listener OnThemeChangedListener
     */
    public final synchronized void removeThemeChangeListener(Context context, OnThemeChangedListener listener) {
        // The context is ignored.
        removeThemeChangeListener(listener);
    }

    /**
     * remove theme change  listener
     *
     * @param listener OnThemeChangedListener
     */
    public final synchronized void removeThemeChangeListener(OnThemeChangedListener listener) {
        // Removing an unregistered listener is harmless; the logged result is then false.
        boolean remove = mThemeListenerContainer.remove(listener);
        ThemeLog.v(TAG, "removeThemeChangeListener() listener: " + listener + " remove() ret: " + remove);
    }

    /**
     * add map theme change listener
     *
     * @param listener OnThemeChangedListener
     */
    public final synchronized void addMapThemeChangeListener(OnThemeChangedListener listener) {
        // Map version of addThemeChangeListener; it replays the current map theme right away.
        if (!mMapThemeListenerContainer.contains(listener)) {
            boolean add = mMapThemeListenerContainer.add(listener);
            listener.onThemeChanged(mMapTheme);
            ThemeLog.v(TAG, "addMapThemeChangeListener() listener: " + listener + " add() ret: " + add);
        }
    }

    /**
     * remove map theme change listener
     *
     * @param listener OnThemeChangedListener
     */
    public final synchronized void removeMapThemeChangeListener(OnThemeChangedListener listener) {
        // Removes from the map listener set only.
        boolean remove = mMapThemeListenerContainer.remove(listener);
        ThemeLog.v(TAG, "removeMapThemeChangeListener() listener: " + listener + " remove() ret: " + remove);
    }

    /**
     * add phone theme change listener
     *
     * @param listener OnThemeChangedListener
     */
    public final synchronized void addPhoneThemeChangeListener(OnThemeChangedListener listener) {
        // Phone version of addThemeChangeListener; it replays the current phone theme right away.
        if (!mPhoneThemeListenerContainer.contains(listener)) {
            boolean add = mPhoneThemeListenerContainer.add(listener);
            listener.onThemeChanged(mPhoneTheme);
            ThemeLog.v(TAG, "addPhoneThemeChangeListener() listener: " + listener + " add() ret: " + add);
        }
    }

    /**
     * remove phone theme change listener
     *
     * @param listener OnThemeChangedListener
     */
    public final synchronized void removePhoneThemeChangeListener(OnThemeChangedListener listener) {
        // Removes from the phone listener set only.
        boolean remove = mPhoneThemeListenerContainer.remove(listener);
        ThemeLog.v(TAG, "removePhoneThemeChangeListener() listener: " + listener + " remove() ret: " + remove);
    }

    /**
     * start {@link #mTimeHandler} when theme mode or map mode is auto, otherwise stop it
     */
    private void checkThemeAutoMode() {
        // Only the main and map modes are checked; a phone mode of AUTO alone does not start the
        // timer.
        if (ThemeSetting.isThemeModeAuto(mAppContext) || ThemeSetting.isMapModeAuto(mAppContext)) {
            startAutoModeTimer();
        } else {
            stopAutoModeTimer();
        }
    }

    /**
     * start {@link #mTimeHandler}, first check aligned to the next full minute
     */
    private synchronized void startAutoModeTimer() {
        // If a timer already exists it is stopped and this method runs once more, so every call
        // realigns the first tick to the next full minute.
        if (mTimeHandler == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            int second = calendar.get(Calendar.SECOND);
            // The delay runs to the next minute boundary, e.g. at second 45 it is 60000 - 45000 =
            // 15000 ms; at second 0 it is a full 60000 ms.
            long delayMillis = (TimeHandler.ONE_SECOND_MILLIS - second * 1000);
            ThemeLog.d(TAG, "start auto mode timer -->>>> " + "delayMillis: " + delayMillis);
            mTimeHandler = new TimeHandler(this);
            mTimeHandler.sendEmptyMessageDelayed(TimeHandler.MSG_CHECK_TIME, delayMillis);
        } else {
            stopAutoModeTimer();
            startAutoModeTimer();
        }
    }

    /**
     * stop {@link #mTimeHandler}
     */
    private synchronized void stopAutoModeTimer() {
        if (mTimeHandler != null) {
            // Clears pending ticks before the reference is dropped; without this the handler,
            // which reschedules itself, would keep ticking.
            mTimeHandler.removeCallbacksAndMessages(null);
            mTimeHandler = null;
            ThemeLog.d(TAG, "stop auto mode timer -->>>> ");
        }
    }

    /**
     * register {@link #mTimeChangedReceiver} for changed time
     */
    private void registerTimeChangedReceiver() {
        // The receiver is created once; later calls return while mTimeChangedReceiver is set, and
        // unRegisterTimeChangedReceiver clears it.
        if (mAppContext == null) {
            ThemeLog.w(TAG, "registerTimeChangedReceiver context is null");
            return;
        }
        if (mTimeChangedReceiver != null) {
            ThemeLog.w(TAG, "registerTimeChangedReceiver mTimeChangedReceiver: " + mTimeChangedReceiver);
            return;
        }
        mTimeChangedReceiver = new TimeChangedReceiver();
        // API 26 and later use the registerReceiver overload that takes a flags argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAppContext.registerReceiver(mTimeChangedReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED), Context.RECEIVER_EXPORTED);
        } else {
            mAppContext.registerReceiver(mTimeChangedReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        }
    }

    /**
     * unRegister {@link #mTimeChangedReceiver}
     */
    private synchronized void unRegisterTimeChangedReceiver() {
        if (mAppContext == null) {
            ThemeLog.w(TAG, "unRegisterTimeChangedReceiver context is null");
            return;
        }
        if (mTimeChangedReceiver == null) {
            ThemeLog.w(TAG, "unRegisterTimeChangedReceiver mTimeChangedReceiver is null");
            return;
        }
        // Clearing the field afterwards allows a later registerTimeChangedReceiver to register
        // again.
        mAppContext.unregisterReceiver(mTimeChangedReceiver);
        mTimeChangedReceiver = null;
    }

    /**
     * 车机模式配置变化回调到手机
     *
     * @param carMode ThemeMode
     */
    public void onReceiveUploadCarTheme(ThemeMode carMode) {
        // Only stores the mode; nothing is rechecked here, and any reaction depends on
        // ThemeSetting and on preference listeners.
        ThemeSetting.setCarMode(mAppContext, carMode);
    }

    /**
     * 重置夜间模式开关
     *
     * @param from 来源
     */
    public void resetCarNightMode(String from) {
        // Back to NONE, so AUTO channels follow the sun times again.
        onCarNightChanged(CAR_NIGHT_MODE_NONE, from);
    }

    /**
     * 设置夜间模式开关
     *
     * @param isNight is night
     * @param from    来源
     */
    public void setCarNightMode(boolean isNight, String from) {
        // true maps to NIGHT (DARK in AUTO) and false to DAY (LIGHT in AUTO).
        onCarNightChanged(isNight ? CAR_NIGHT_MODE_NIGHT : CAR_NIGHT_MODE_DAY, from);
    }

    /**
     * 车机夜间开关变化
     *
     * @param car  car night mode
     * @param from 来源
     */
    private void onCarNightChanged(int car, String from) {
        ThemeLog.d(TAG, "onCarNightChanged() carNight: " + car + " from: " + from);
        // A repeated value is ignored; on a real change all three channels are rechecked.
        if (carNightMode != car) {
            carNightMode = car;
            checkCallbackTheme();
            checkCallbackMapTheme();
            checkCallbackPhoneTheme();
        }
    }

    /**
     * 更新定位信息
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    public void setThemeLocation(double latitude, double longitude) {
        // The log prints longitude before latitude.
        ThemeLog.d(TAG, String.format("setThemeLocation() (%s,%s)", longitude, latitude));
        // (0, 0) is treated as having no fix and is ignored; any other pair is persisted, the sun
        // times are recomputed, and all three channels are rechecked.
        if (latitude != 0 || longitude != 0) {
            Location themeLocation = new Location(latitude, longitude);
            ThemeSetting.setThemeLocation(mAppContext, themeLocation);
            updateSunTime(themeLocation);
            checkCallbackTheme();
            checkCallbackMapTheme();
            checkCallbackPhoneTheme();
        }
    }

    /**
     * 获取资源ID Name
     *
     * @param resId 资源ID
     * @return Name
     */
    String getResourceEntryName(int resId) {
        // Resolves against the app's own resources, not a theme's; it returns null before init has
        // run or when the id does not exist.
        if (mAppResources != null) {
            try {
                return mAppResources.getResourceEntryName(resId);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /***
     * 检测时间定时器
     */
    private static class TimeHandler extends Handler {

        /**
         * Minute timer on the main looper; each tick rechecks the main and map themes, then clears
         * pending messages and schedules the next tick, so only one tick is ever queued. The weak
         * reference means a pending tick does not keep the manager reachable.
         */
        static final int MSG_CHECK_TIME = 0;
        /**
         * Holds 60000 ms, i.e. one minute; it serves both as the tick period and as the base for
         * the first-tick alignment in startAutoModeTimer.
         */
        static final long ONE_SECOND_MILLIS = 1000 * 60;
        private final WeakReference<ThemeManager> mReference;

        TimeHandler(ThemeManager manager) {
            super(Looper.getMainLooper());
            mReference = new WeakReference<>(manager);
        }

        /**
         * Ticks run on the main thread and take the manager's lock through the synchronized check
         * methods.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_CHECK_TIME) {
                ThemeManager manager = mReference.get();
                if (manager != null) {
                    ThemeLog.v(TAG, "check time arrived");
                    manager.checkCallbackTheme();
                    manager.checkCallbackMapTheme();
                }
                removeCallbacksAndMessages(null);
                sendEmptyMessageDelayed(MSG_CHECK_TIME, ONE_SECOND_MILLIS);
            }
        }
    }

    /***
     * 时间变化
     */
    private class TimeChangedReceiver extends BroadcastReceiver {

        /**
         * A manual clock change rechecks the main and map themes against the stored sun times,
         * which are not recomputed here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                ThemeLog.v(TAG, "onReceive() " + action);
                checkCallbackTheme();
                checkCallbackMapTheme();
            }
        }
    }
}
