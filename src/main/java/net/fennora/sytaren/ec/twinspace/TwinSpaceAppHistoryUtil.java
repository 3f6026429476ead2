package net.fennora.sytaren.ec.twinspace;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.utils.SpUtil;

/**
 * The VM apps opened last, newest first (at most 10), kept as package names in the preferences
 * ("twin_space_recent_opened", comma separated).
 */
public class TwinSpaceAppHistoryUtil {
    private static final String KEY = "twin_space_recent_opened";
    private static final int MAX = 10;

    private static List<String> read(Context context) {
        String stored = SpUtil.getString(context, KEY, "");
        List<String> packages = new ArrayList<>();
        // Empty pieces are skipped, so an empty preference, or stray commas, yield no blank
        // package names.
        for (String name : stored.split(",")) {
            if (!TextUtils.isEmpty(name)) {
                packages.add(name);
            }
        }
        return packages;
    }

    private static void write(Context context, List<String> packages) {
        // Package names must not contain commas, because the list is stored joined by commas.
        SpUtil.put(context, KEY, TextUtils.join(",", packages));
    }

    /**
     * synchronized on the class, so two updates cannot read the same list and one write be lost.
     */
    public static synchronized void addRecentOpenedHistory(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        List<String> packages = read(context);
        // Removing first keeps each package only once and moves a reopened app to the front: [a,
        // b, c] plus b gives [b, a, c].
        packages.remove(packageName);
        packages.add(0, packageName);
        // Drops the oldest entries beyond 10.
        while (packages.size() > MAX) {
            packages.remove(packages.size() - 1);
        }
        write(context, packages);
    }

    /**
     * Removes the app; returns its former position, or -1 when it was not in the history.
     */
    public static synchronized int removeRecentOpenedHistory(Context context, String packageName) {
        List<String> packages = read(context);
        int index = packages.indexOf(packageName);
        if (index >= 0) {
            packages.remove(index);
            write(context, packages);
        }
        return index;
    }

    /**
     * The history as the VM's app entries, newest first; apps the VM no longer lists are left out.
     */
    public static synchronized List<VMBridge.InstallAppInfo> getRecentOpenedHistory(Context context) {
        List<VMBridge.InstallAppInfo> result = new ArrayList<>();
        // The result follows the history's order, not the VM list's; each history entry scans the
        // VM list once.
        List<VMBridge.InstallAppInfo> apps = VmMirrorAppHelper.getInstance().getVmAppList();
        for (String packageName : read(context)) {
            for (VMBridge.InstallAppInfo info : apps) {
                if (TextUtils.equals(info.packageName, packageName)) {
                    result.add(info);
                    break;
                }
            }
        }
        return result;
    }
}
