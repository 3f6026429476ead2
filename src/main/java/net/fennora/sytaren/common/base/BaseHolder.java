package net.fennora.sytaren.common.base;

import java.util.ArrayList;

import net.fennora.sytaren.utils.SpUtil;

/**
 * A list of items kept by a holder that knows the version of its stored data: checkVersion()
 * compares getVersion() with the version last seen under defineVersionKey() and calls
 * onUpdateVersion when they differ.
 */
public abstract class BaseHolder<T> extends ArrayList<T> {

    public abstract int getVersion();

    public abstract void onUpdateVersion(int oldVersionCode, int currentVersionCode);

    public abstract String defineVersionKey();

    public void checkVersion() {
        String key = "holder_version_" + defineVersionKey();
        // The current version is the default, so a first run stores it without calling
        // onUpdateVersion.
        int old = SpUtil.getInt(MainApplication.getInstance(), key, getVersion());
        int current = getVersion();
        if (old != current) {
            onUpdateVersion(old, current);
        }
        // The version is stored after onUpdateVersion; if that throws, the update runs again next
        // time.
        SpUtil.put(MainApplication.getInstance(), key, current);
    }
}
