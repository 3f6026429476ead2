/*
 * Stores the car launcher style in private SharedPreferences and notifies one listener when it
 * changes. saveLauncherMode only writes. setLauncherMode compares with the stored mode first, then
 * writes, then notifies, so the listener hears only real changes. The singleton has a single
 * listener slot, so adding a listener replaces the previous one.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 车机首页样式：1 组件卡片，2 壁纸
 */
public class LauncherUtils {
    public static final int MODE_GROUP = 1;
    public static final int MODE_WALLPAPER = 2;
    private static final String FILE_NAME = "launcher_mode";
    private static final String KEY_MODE = "LAUNCHER_MODE";
    private static volatile LauncherUtils sInstance;
    private LauncherModeChangeListener mListener;

    private LauncherUtils() {
    }

    public static LauncherUtils getInstance() {
        if (sInstance == null) {
            synchronized (LauncherUtils.class) {
                if (sInstance == null) {
                    sInstance = new LauncherUtils();
                }
            }
        }
        return sInstance;
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 当前样式，默认组件卡片
     */
    public int getCurrentMode(Context context) {
        // With no saved value this gives MODE_GROUP; any stored int is returned as is, even one
        // other than 1 or 2.
        return sp(context).getInt(KEY_MODE, MODE_GROUP);
    }

    public boolean isLauncherWallpaper(Context context) {
        return getCurrentMode(context) == MODE_WALLPAPER;
    }

    /**
     * 只保存，不通知
     */
    public void saveLauncherMode(Context context, int mode) {
        sp(context).edit().putInt(KEY_MODE, mode).apply();
    }

    /**
     * 保存并通知监听者（样式有变化时）
     */
    public void setLauncherMode(Context context, int mode) {
        // Read before saving, because after the write the stored value would already match the new
        // mode.
        boolean changed = getCurrentMode(context) != mode;
        saveLauncherMode(context, mode);
        // Copied to a local so that a removal between the check and the call cannot leave it null.
        LauncherModeChangeListener listener = mListener;
        if (changed && listener != null) {
            listener.onChange(mode);
        }
    }

    public void addLauncherModeChangeListener(LauncherModeChangeListener listener) {
        mListener = listener;
    }

    public void removeLauncherModeChangeListener() {
        mListener = null;
    }

    public interface LauncherModeChangeListener {
        void onChange(int status);
    }
}
