/*
 * Keeps the wallpaper catalogue and the user's current choice as one process-wide instance. init()
 * must run before anything that reads or writes preferences: it stores the application context,
 * rebuilds the key-to-wallpaper map from the JSON config array, and resolves the saved key, or the
 * default key, to the current wallpaper. setCurrentWallpaper() and resetWallpaper() save the
 * chosen key to a private SharedPreferences file, update the in-memory choice and then notify
 * every registered callback. Before init() the context is null, so any preferences access throws.
 */
package net.fennora.sytaren.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallpaperManager {

    @NonNull
    private static final String TAG = "WallpaperManager";

    @NonNull
    public static final String KEY_WALLPAPER_IS_BLUR = "KEY_WALLPAPER_IS_BLUR";

    @NonNull
    private static final String FILE_NAME = "wallpaper";

    @NonNull
    private static final String KEY_WALLPAPER = "KEY_WALLPAPER_1";

    /**
     * Built-in fallback key; nothing checks that the catalogue holds it, so a lookup with it can
     * yield null.
     */
    @NonNull
    private static final String KEY_WALLPAPER_DEFAULT = "xclt";

    // 当前壁纸
    @Nullable
    private Wallpaper mCurrentWallpaper;
    // 全部壁纸
    @NonNull
    private final ArrayMap<String, Wallpaper> mAllWallpaper = new ArrayMap<>();

    @Nullable
    private Context mContext;

    /**
     * Optional source of a preferred default key, replaced on every init() call.
     */
    @Nullable
    private CustomWallpaperConfig mCustomWallpaperConfig;

    /**
     * Listeners told about each setCurrentWallpaper() call; addOnWallpaperChangedCallback keeps
     * out duplicates.
     */
    @NonNull
    private final List<OnWallpaperChangedCallback> mCallbackContainer = new ArrayList<>();

    /**
     * The instance keeps only the application context (see init), so it holds no activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile WallpaperManager sInstance;

    private WallpaperManager() {
    }

    @NonNull
    public static WallpaperManager get() {
        // Double-checked locking: the unlocked check skips the lock once built, and volatile makes
        // the finished instance visible to other threads.
        if (WallpaperManager.sInstance == null) {
            synchronized (WallpaperManager.class) {
                if (WallpaperManager.sInstance == null) {
                    WallpaperManager.sInstance = new WallpaperManager();
                }
            }
        }
        return WallpaperManager.sInstance;
    }

    void init(@NonNull final Context context, @Nullable final CustomWallpaperConfig config) {
        mContext = context.getApplicationContext();
        mCustomWallpaperConfig = config;

        // Clearing first lets init() run again without leaving stale entries; if two configs share
        // a key, the later one overwrites the earlier.
        mAllWallpaper.clear();

        final JSONArray backgroundJsonArr = ThemeConfigKt.getWALLPAPER_CONFIG_JSON_ARRAY();
        for (int i = 0; i < backgroundJsonArr.length(); i++) {
            final JSONObject jsonObject = backgroundJsonArr.optJSONObject(i);
            // Elements for which Wallpaper.convert returns null are skipped rather than stored.
            final Wallpaper wallpaper = Wallpaper.convert(jsonObject);
            if (wallpaper != null) {
                mAllWallpaper.put(wallpaper.getKey(), wallpaper);
            }
        }

        // getDefaultKey() is evaluated after the map is filled because it checks the configured
        // key against the map. A saved key that is no longer in the catalogue leaves
        // mCurrentWallpaper null; it does not fall back to the default.
        final String key = WallpaperManager.getSharedPreferences(mContext).getString(WallpaperManager.KEY_WALLPAPER, getDefaultKey());
        mCurrentWallpaper = mAllWallpaper.get(key);

        ThemeLog.d(WallpaperManager.TAG, "init() mCurrentWallpaper: " + mCurrentWallpaper);
    }

    @NonNull
    private String getDefaultKey() {
        // The configured key wins only when it is non-empty and present in the catalogue; an
        // unknown key logs a warning and falls through to the built-in key.
        if (mCustomWallpaperConfig != null) {
            final String key = mCustomWallpaperConfig.getDefaultWallpaperKey();
            if (key != null && key.length() > 0) {
                if (mAllWallpaper.containsKey(key)) {
                    return key;
                } else {
                    ThemeLog.w(WallpaperManager.TAG, "defaultWallpaperKey error please watch WALLPAPER_CONFIG key");
                }
            }
        }
        return WallpaperManager.KEY_WALLPAPER_DEFAULT;
    }

    /**
     * 重置为默认壁纸
     */
    public void resetWallpaper() {
        // If the default key has no catalogue entry, nothing is saved and no callback fires.
        final Wallpaper wallpaper = mAllWallpaper.get(getDefaultKey());
        if (wallpaper != null) {
            setCurrentWallpaper(wallpaper);
        }
    }

    public void setCurrentWallpaper(@NonNull final Wallpaper wallpaper) {
        // apply() writes asynchronously, but the field is set right away, so getCurrentWallpaper()
        // reflects the change at once.
        WallpaperManager.getSharedPreferences(mContext).edit().putString(WallpaperManager.KEY_WALLPAPER, wallpaper.getKey()).apply();
        mCurrentWallpaper = wallpaper;

        ThemeLog.d(WallpaperManager.TAG, "setCurrentWallpaper() mCurrentWallpaper: " + mCurrentWallpaper);
        callbackWallpaper();
    }

    /**
     * 获取当前壁纸
     */
    @Nullable
    public Wallpaper getCurrentWallpaper() {
        return mCurrentWallpaper;
    }

    /**
     * 仅默认主题组时显示壁纸设置项
     */
    public boolean showSettingWallpaperItem() {
        return ThemeManager.get().getThemeGroup() == ThemeGroup.DEFAULT;
    }

    /**
     * 获取所有壁纸
     */
    @NonNull
    public List<Wallpaper> getAllWallpaper() {
        // Returns a new list, so callers can change it without touching the map; its order follows
        // ArrayMap iteration, not necessarily config order.
        return new ArrayList<>(mAllWallpaper.values());
    }

    private void callbackWallpaper() {
        WallpaperManager.dispatchCallback(mCallbackContainer, callback -> callback.onWallpaperChanged(mCurrentWallpaper));
    }

    public void addOnWallpaperChangedCallback(@NonNull final OnWallpaperChangedCallback callback) {
        // contains() uses equals(), so registering the same callback twice keeps a single entry.
        if (!mCallbackContainer.contains(callback)) {
            final boolean ret = mCallbackContainer.add(callback);
            ThemeLog.v(WallpaperManager.TAG, "addOnWallpaperChangedCallback() callback: " + callback
                    + " add() ret: " + ret);
        }
    }

    public void removeWallpaperChangedCallback(@NonNull final OnWallpaperChangedCallback callback) {
        final boolean ret = mCallbackContainer.remove(callback);
        ThemeLog.v(WallpaperManager.TAG, "removeWallpaperChangedCallback() callback: " + callback
                + " remove() ret: " + ret);
    }

    @FunctionalInterface
    public interface OnWallpaperChangedCallback {
        void onWallpaperChanged(@Nullable Wallpaper currentWallpaper);
    }

    @FunctionalInterface
    private interface Dispatcher<T> {
        void callback(T t);
    }

    /**
     * Iterating over a snapshot lets a callback add or remove listeners during dispatch without a
     * ConcurrentModificationException; an empty list skips the copy.
     */
    private static <T> void dispatchCallback(@NonNull final List<T> list, @NonNull final Dispatcher<T> dispatcher) {
        if (list.size() > 0) {
            final List<T> copyList = new ArrayList<>(list);
            for (T it : copyList) {
                dispatcher.callback(it);
            }
        }
    }

    @NonNull
    private static SharedPreferences getSharedPreferences(@Nullable final Context context) {
        // Reached when init() has not run yet, since mContext is only set there.
        if (context == null) {
            throw new RuntimeException("WallpaperManager getSharedPreferences() context is null");
        }
        return context.getSharedPreferences(WallpaperManager.FILE_NAME, Context.MODE_PRIVATE);
    }
}
