/*
 * Requests runtime permissions at any time by registering a one-off launcher on the activity's
 * result registry under a fresh key and launching it at once. The granted map is turned into an
 * int array in the same order as the requested names. The launcher unregisters itself when its
 * result arrives, before the callback runs.
 */
package net.fennora.sytaren.utils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 在任意时刻（不必在 onCreate 中注册）向用户申请运行时权限，结果以数组形式回调
 */
public class DynamicPermissionRequester {
    /**
     * Shared by all instances so that every registration key differs; the first key ends in 1.
     */
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();
    private final FragmentActivity activity;

    public DynamicPermissionRequester(FragmentActivity activity) {
        this.activity = activity;
    }

    public void requestPermissions(final String[] permissions, final ResultCallback callback) {
        // A one-element array lets the lambda reach the launcher, which register() has not yet
        // returned when the lambda is built.
        final ActivityResultLauncher<String[]>[] holder = new ActivityResultLauncher[1];
        holder[0] = activity.getActivityResultRegistry().register("dynamic_permission_" + NEXT_KEY.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    int[] grantResults = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        Boolean granted = result.get(permissions[i]);
                        // Gives 0 for granted and -1 for denied or absent from the map, the values
                        // of PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
                        grantResults[i] = granted != null && granted ? 0 : -1;
                    }
                    holder[0].unregister();
                    callback.onRequestPermissionsResult(permissions, grantResults);
                });
        holder[0].launch(permissions);
    }

    public interface ResultCallback {
        void onRequestPermissionsResult(String[] permissions, int[] grantResults);
    }
}
