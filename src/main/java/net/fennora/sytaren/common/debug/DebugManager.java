/*
 * Each switch pairs a reader and a writer over one preference key. Readers go through sp(), which
 * opens the preferences from MainApplication on every call, and writers store with apply(), so
 * this class caches nothing. With no application instance, reads return the caller's default and
 * writes are dropped silently. Apart from the preferences, the singleton holds two in-memory
 * pieces shared across threads: a callback list that only setDebugTouchCoord notifies, and a
 * parameter map that is never stored. setWriteLog and setEnvironmentType also push the new value
 * on to L and BuildConfigBridge, while startDebuggingCheckLoop is a separate static watcher.
 */
package net.fennora.sytaren.common.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

/**
 * Debug switches of the debug pages (logs, touch coordinates, environment, Wi-Fi P2P and wake-up
 * thresholds ...) kept in the SharedPreferences "debug_manager", plus the server address that
 * Environment falls back to. Before MainApplication is set every switch reads its default.
 */
public class DebugManager {
    private static final String TAG = "DebugManager";
    private static final String FILE_NAME = "debug_manager";
    /**
     * Volatile, so the double-checked locking in get() never hands another thread a reference
     * published before construction finished.
     */
    private static volatile DebugManager instance;
    /**
     * Set once and never cleared, so later calls to startDebuggingCheckLoop return early even
     * after the watcher thread has ended.
     */
    private static volatile Thread debuggingCheckThread;

    /**
     * Guarded by synchronizing on the list itself; registration keeps it free of nulls and
     * duplicates.
     */
    private final List<Callback> callbacks = new ArrayList<>();
    /**
     * ConcurrentHashMap accepts no null keys or values, which is why setParameter turns a null
     * value into a removal.
     */
    private final Map<String, Object> parameters = new ConcurrentHashMap<>();

    public interface Callback {
        void onDebugTouchCoordChanged(boolean enabled);
    }

    private DebugManager() {
    }

    public static DebugManager get() {
        if (instance == null) {
            synchronized (DebugManager.class) {
                if (instance == null) {
                    instance = new DebugManager();
                }
            }
        }
        return instance;
    }

    /**
     * Looked up on every call rather than cached, so switches start being stored as soon as
     * MainApplication exists; before that this returns null.
     */
    private SharedPreferences sp() {
        Context context = MainApplication.getInstance();
        return context == null ? null : context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns def both when there is no context and when the key was never written;
     * SharedPreferences throws ClassCastException if the key holds another type.
     */
    private boolean getBoolean(String key, boolean def) {
        SharedPreferences sp = sp();
        return sp == null ? def : sp.getBoolean(key, def);
    }

    /**
     * apply() updates the in-memory preferences at once and writes the file in the background, so
     * a read right after sees the new value.
     */
    private void putBoolean(String key, boolean value) {
        SharedPreferences sp = sp();
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    private int getInt(String key, int def) {
        SharedPreferences sp = sp();
        return sp == null ? def : sp.getInt(key, def);
    }

    private void putInt(String key, int value) {
        SharedPreferences sp = sp();
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    private String getString(String key, String def) {
        SharedPreferences sp = sp();
        return sp == null ? def : sp.getString(key, def);
    }

    private void putString(String key, String value) {
        SharedPreferences sp = sp();
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    // ---- server address and environment

    /**
     * Address ("http://host:port") of the maker's server, used for every URL the environment
     * config does not give; "" when unset.
     */
    public String getServerUrl() {
        // The guard keeps the result non-null, so callers such as Environment can test it with
        // TextUtils.isEmpty alone.
        String url = getString("debug_server_url", "");
        return url == null ? "" : url;
    }

    public void setServerUrl(String url) {
        String value = url == null ? "" : url.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        putString("debug_server_url", value);
    }

    public EnvironmentType getEnvironmentType() {
        // A stored name that no constant matches makes valueOf throw, and the catch falls back to
        // ONLINE, the same result as an unset key.
        String name = getString("environment_type", EnvironmentType.ONLINE.name());
        try {
            return EnvironmentType.valueOf(name);
        } catch (Exception e) {
            return EnvironmentType.ONLINE;
        }
    }

    public void setEnvironmentType(EnvironmentType type) {
        // Null is ignored; otherwise the choice is stored first and then handed to
        // BuildConfigBridge as well.
        if (type != null) {
            putString("environment_type", type.name());
            BuildConfigBridge.setEnvironmentType(type);
        }
    }

    // ---- callbacks and runtime parameters

    public void registerCallback(Callback callback) {
        synchronized (callbacks) {
            // Null and already registered callbacks are skipped, so each callback is notified at
            // most once per change.
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void unregisterCallback(Callback callback) {
        synchronized (callbacks) {
            // Removing a callback that was never registered changes nothing.
            callbacks.remove(callback);
        }
    }

    /**
     * In-memory values shared between components (not stored); a null value removes the key.
     */
    public void setParameter(String key, Object value) {
        // A null key makes ConcurrentHashMap throw NullPointerException on either branch.
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
    }

    public Object getParameterValue(String key) {
        return parameters.get(key);
    }

    // ---- logs

    public boolean isWriteLog() {
        return getBoolean("write_log", false);
    }

    public void setWriteLog(boolean enable) {
        // Stored before the level is recomputed, because getWriteLogLevel reads the preference
        // back; in the reverse order L would get the old level. With no context the store is
        // dropped and L gets INFO.
        putBoolean("write_log", enable);
        L.setLogLevel(getWriteLogLevel());
    }

    /**
     * android.util.Log level: VERBOSE while the app log is on, else INFO.
     */
    public int getWriteLogLevel() {
        // Derived from write_log on each call rather than stored, so it follows setWriteLog at
        // once.
        return isWriteLog() ? Log.VERBOSE : Log.INFO;
    }

    public String getWriteLogLevelStr() {
        // getWriteLogLevel yields only VERBOSE or INFO, so the else branch always means INFO.
        return getWriteLogLevel() == Log.VERBOSE ? "VERBOSE" : "INFO";
    }

    public boolean EnableVerboseLevel() {
        return getWriteLogLevel() == Log.VERBOSE;
    }

    public boolean isWriteIMLog() {
        return getBoolean("write_im_log", false);
    }

    /**
     * Like the other setters, this returns the argument rather than reading it back, so the result
     * is enable even when no context exists and nothing was stored.
     */
    public boolean setWriteIMLog(boolean enable) {
        putBoolean("write_im_log", enable);
        return enable;
    }

    public boolean isWriteBleLog() {
        return getBoolean("write_ble_log", false);
    }

    public boolean setWriteBleLog(boolean enable) {
        putBoolean("write_ble_log", enable);
        return enable;
    }

    public boolean isWriteAoaLog() {
        return getBoolean("write_aoa_log", false);
    }

    public boolean setWriteAoaLog(boolean enable) {
        putBoolean("write_aoa_log", enable);
        return enable;
    }

    public boolean isEnableMdnsLog() {
        return getBoolean("write_mdns_log", false);
    }

    public boolean setWriteMDNSLog(boolean enable) {
        putBoolean("write_mdns_log", enable);
        return enable;
    }

    public boolean isWritePxsjLog() {
        return getBoolean("write_pxsj_log", false);
    }

    public boolean setWritePxsjLog(boolean enable) {
        putBoolean("write_pxsj_log", enable);
        return enable;
    }

    public boolean isWritePxsjInstallLog() {
        return getBoolean("write_pxsj_install_log", false);
    }

    public boolean setWritePxsjInstallLog(boolean enable) {
        putBoolean("write_pxsj_install_log", enable);
        return enable;
    }

    public boolean isWritePxsjUnInstallLog() {
        return getBoolean("write_pxsj_uninstall_log", false);
    }

    public boolean setWritePxsjUnInstallLog(boolean enable) {
        putBoolean("write_pxsj_uninstall_log", enable);
        return enable;
    }

    public boolean isWritePxsjStartLog() {
        return getBoolean("write_pxsj_start_log", false);
    }

    public boolean setWritePxsjStartLog(boolean enable) {
        putBoolean("write_pxsj_start_log", enable);
        return enable;
    }

    public boolean isWritePxsjAudio2File() {
        return getBoolean("write_pxsj_audio", false);
    }

    public boolean setWritePxsjAudio2File(boolean enable) {
        putBoolean("write_pxsj_audio", enable);
        return enable;
    }

    public boolean isPrintPxsjLogFPS() {
        return getBoolean("print_pxsj_log_fps", false);
    }

    public boolean setPrintPxsjLogFPS(boolean enable) {
        putBoolean("print_pxsj_log_fps", enable);
        return enable;
    }

    public boolean isWriteVoice2File() {
        return getBoolean("write_voice", false);
    }

    public boolean setWriteVoice2File(boolean enable) {
        putBoolean("write_voice", enable);
        return enable;
    }

    // ---- switches

    public boolean isDebugMode() {
        return getBoolean("debug_mode", false);
    }

    public boolean isDebugTouchCoord() {
        return getBoolean("debug_touch_coord", false);
    }

    public boolean setDebugTouchCoord(boolean enable) {
        putBoolean("debug_touch_coord", enable);
        // Callbacks run over a snapshot taken under the lock. A callback may therefore register or
        // unregister without a ConcurrentModificationException, and the lock is not held during
        // the calls, which run on the caller's thread.
        List<Callback> copy;
        synchronized (callbacks) {
            copy = new ArrayList<>(callbacks);
        }
        for (Callback callback : copy) {
            callback.onDebugTouchCoordChanged(enable);
        }
        return enable;
    }

    public boolean isDebugOTA() {
        return getBoolean("debug_ota", false);
    }

    public boolean setDebugOTA(boolean enable) {
        putBoolean("debug_ota", enable);
        return enable;
    }

    public boolean showEncodeFps() {
        return getBoolean("show_encode_fps", false);
    }

    public boolean setShowEncodeFps(boolean enable) {
        putBoolean("show_encode_fps", enable);
        return enable;
    }

    public boolean isEnableMVW() {
        // One of only two switches that default to on, with split_mirror_enabled; every other
        // switch here defaults to off.
        return getBoolean("enable_mvw", true);
    }

    public boolean setEnableMVW(boolean enable) {
        putBoolean("enable_mvw", enable);
        return enable;
    }

    public boolean isCloseBlueToothPair() {
        return getBoolean("close_bluetooth_pair", false);
    }

    public boolean setCloseBlueToothPair(boolean enable) {
        putBoolean("close_bluetooth_pair", enable);
        return enable;
    }

    public boolean isSplitMirrorEnabled() {
        return getBoolean("split_mirror_enabled", true);
    }

    public boolean setSplitMirrorEnabled(boolean enable) {
        putBoolean("split_mirror_enabled", enable);
        return enable;
    }

    public boolean isShowHudIcon() {
        return getBoolean("show_hud_icon", false);
    }

    public boolean setShowHudIcon(boolean enable) {
        putBoolean("show_hud_icon", enable);
        return enable;
    }

    public boolean isEnableTestDelay() {
        return getBoolean("enable_test_delay", false);
    }

    public boolean setEnableTestDelay(boolean enable) {
        putBoolean("enable_test_delay", enable);
        return enable;
    }

    public boolean isEmulateNavigation() {
        return getBoolean("emulate_navigation", false);
    }

    public boolean setEmulateNavigation(boolean enable) {
        putBoolean("emulate_navigation", enable);
        return enable;
    }

    public boolean disableCarDesktop() {
        return getBoolean("disable_car_desktop", false);
    }

    public boolean setDisableCarDesktop(boolean disable) {
        putBoolean("disable_car_desktop", disable);
        return disable;
    }

    public boolean supportVmMultiple() {
        return getBoolean("support_vm_multiple", false);
    }

    public boolean setSupportVmMultiple(boolean enable) {
        putBoolean("support_vm_multiple", enable);
        return enable;
    }

    public boolean ignoreDeviceLevel() {
        return getBoolean("ignore_device_level", false);
    }

    public boolean setIgnoreDeviceLevel(boolean enable) {
        putBoolean("ignore_device_level", enable);
        return enable;
    }

    public boolean ignoreTwinspaceSwitch() {
        return getBoolean("ignore_twinspace_switch", false);
    }

    public boolean setIgnoreTwinspaceSwitch(boolean enable) {
        putBoolean("ignore_twinspace_switch", enable);
        return enable;
    }

    public boolean isAllowPhoneIntoPxsj() {
        return getBoolean("allow_phone_into_pxsj", false);
    }

    public boolean setAllowPhoneIntoPxsj(boolean enable) {
        putBoolean("allow_phone_into_pxsj", enable);
        return enable;
    }

    public boolean isEnableSaveH264ToFile() {
        return getBoolean("enable_save_h264", false);
    }

    public boolean setEnableSaveH264ToFile(boolean enable) {
        putBoolean("enable_save_h264", enable);
        return enable;
    }

    public boolean isShowRedRectWhenEnableLandscape() {
        return getBoolean("show_red_rect_landscape", false);
    }

    public boolean setShowRedRectWhenEnableLandscape(boolean enable) {
        putBoolean("show_red_rect_landscape", enable);
        return enable;
    }

    public boolean isWechatOn() {
        return getBoolean("wechat_on", false);
    }

    public boolean setIsWechatOn(boolean on) {
        putBoolean("wechat_on", on);
        return on;
    }

    // ---- values

    /**
     * Wi-Fi P2P group owner intent 0..15, used only while enableChangeGroupOwnerIntent.
     */
    public int getGroupOwnerIntent() {
        // Defaults to 15, the top of the range; the setter stores any int without clamping.
        return getInt("group_owner_intent", 15);
    }

    /**
     * Stores under the same key the getter reads, despite the different method name.
     */
    public void setOwnerIntent(int intent) {
        putInt("group_owner_intent", intent);
    }

    public boolean enableChangeGroupOwnerIntent() {
        return getBoolean("enable_change_group_owner_intent", false);
    }

    public void setChangeGroupOwnerIntentEnabled(boolean enable) {
        putBoolean("enable_change_group_owner_intent", enable);
    }

    public int getMvwWordIntent() {
        // Defaults to 0 and is stored as given, without a range check.
        return getInt("mvw_word_intent", 0);
    }

    public void setMvwWordIntent(int threshold) {
        putInt("mvw_word_intent", threshold);
    }

    public boolean enableChangeMvwWordIntent() {
        return getBoolean("enable_change_mvw_word_intent", false);
    }

    public void setChangeMvwWordIntentEnabled(boolean enable) {
        putBoolean("enable_change_mvw_word_intent", enable);
    }

    public float getRvScaleRatio() {
        SharedPreferences sp = sp();
        // Read with getFloat because the setter stores a float; the default is 1.0 when the key is
        // unset or there is no context.
        return sp == null ? 1.0f : sp.getFloat("rv_scale_ratio", 1.0f);
    }

    public void setRvScaleRatio(float ratio) {
        SharedPreferences sp = sp();
        if (sp != null) {
            sp.edit().putFloat("rv_scale_ratio", ratio).apply();
        }
    }

    public String getVmLocalRomPath() {
        return getString("vm_local_rom_path", "");
    }

    public void setVmLocalRomPath(String path) {
        // Null is stored as "", matching the getter's default, so readers never see null.
        putString("vm_local_rom_path", path == null ? "" : path);
    }

    // ---- static helpers

    /**
     * "versionName(versionCode) buildHash environment" for the debug and about pages.
     */
    public static String getFormatVersionInfo(Context context) {
        // %s also formats the int versionCode, e.g. name "1.2", code 34, hash "ab12" in ONLINE
        // give "1.2(34) ab12 ONLINE".
        String version = AppUtil.getAppVersionName();
        int versionCode = AppUtil.getAppVersionCode();
        String buildHash = BuildConfigBridge.getImpl().getBuildHash();
        return String.format("%s(%s) %s %s", version, versionCode, buildHash,
                BuildConfigBridge.getImpl().getEnvironment().getType());
    }

    /**
     * Release builds: a daemon thread logs once when a debugger gets attached to the process.
     */
    public static synchronized void startDebuggingCheckLoop() {
        // Static synchronized, so concurrent callers queue on the class lock and at most one
        // watcher thread is ever created.
        if (debuggingCheckThread != null) {
            return;
        }
        debuggingCheckThread = new Thread(() -> {
            // Polls every 5 seconds, and the loop ends on the first detection, so the error is
            // logged once per process.
            while (!Thread.currentThread().isInterrupted()) {
                if (Debug.isDebuggerConnected()) {
                    L.e(TAG, "debugger attached to a release build");
                    return;
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // InterruptedException clears the interrupt flag, so returning here is what
                    // stops the loop; the while check alone would miss it.
                    return;
                }
            }
        }, "debugging-check");
        // A daemon thread, so the watcher never keeps the process from exiting.
        debuggingCheckThread.setDaemon(true);
        debuggingCheckThread.start();
    }
}
