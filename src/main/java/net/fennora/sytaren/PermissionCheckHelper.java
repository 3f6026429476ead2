package net.fennora.sytaren;

import android.app.Activity;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * The app permission check of the phone home (EcActivity, first start): asks at once for the
 * permissions that the app needs from its first opening (PermissionCheck.sFirstPermissions) and
 * that are not granted yet.
 */
public class PermissionCheckHelper {
    private static final String TAG = "PermissionCheckHelper";
    /**
     * Created on first use; getInstance is synchronized, so only one instance is made.
     */
    private static PermissionCheckHelper sInstance;

    public static synchronized PermissionCheckHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionCheckHelper();
        }
        return sInstance;
    }

    public void checkAppPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        // Missing permissions keep the order of sFirstPermissions.
        for (String permission : PermissionCheck.sFirstPermissions) {
            if (!PermissionCheck.checkPermissionGrant(activity, permission)) {
                missing.add(permission);
            }
        }
        L.d(TAG, "checkAppPermissions missing = " + missing);
        // When everything is granted, no request is made and no result callback comes.
        if (missing.isEmpty()) {
            return;
        }
        // The result is only logged; this method neither waits for the answer nor acts on it.
        PermissionCheck.startCheckPermission(activity, PermissionCheck.PERMISSION_MIX, missing.toArray(new String[0]),
                PermissionCheck.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, result -> L.d(TAG, "checkAppPermissions result = " + result));
    }
}
