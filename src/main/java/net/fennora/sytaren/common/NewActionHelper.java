package net.fennora.sytaren.common;

import android.content.Context;
import android.content.SharedPreferences;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;

/**
 * "New" markers: the red point on the home title shows once after each app update (the first
 * time it is asked for in a new version).
 */
public class NewActionHelper {
    private static final String FILE_NAME = "new_action";
    private static final String KEY_HOME_SEEN_VERSION = "home_red_point_seen_version";
    private static volatile NewActionHelper instance;

    private NewActionHelper() {
    }

    public static NewActionHelper getInstance() {
        if (instance == null) {
            synchronized (NewActionHelper.class) {
                if (instance == null) {
                    instance = new NewActionHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Asking also marks the version as seen, so only the first call after an update returns true.
     * The default -1 makes a fresh install show the point once.
     */
    public boolean isHomeShowRedPoint() {
        SharedPreferences sp = MainApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        int current = AppUtil.getAppVersionCode();
        if (sp.getInt(KEY_HOME_SEEN_VERSION, -1) == current) {
            return false;
        }
        sp.edit().putInt(KEY_HOME_SEEN_VERSION, current).apply();
        return true;
    }
}
