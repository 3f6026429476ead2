/*
 * Answers whether screen projection is running or can be started. isMirroring checks the full
 * mirror service first and then the split mirror. denyProjectionPermission refuses only when there
 * is no usable system virtual display, no MediaProjection is held and the app lacks permission.
 * hasProjectionPermission asks the package manager and app ops.
 */
package net.fennora.sytaren.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectImageAvailableListener;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.SplitMirrorManager;

public class MirrorUtils {
    private static final String TAG = "MirrorUtils";

    public static boolean isMirroring() {
        // The full mirror counts only when it is marked as a true mirror and is also receiving
        // data.
        if (MediaProjectService.getInstance().isTrueMirror() && MediaProjectService.isDataReceiving()) {
            L.d(TAG, "Mirror is already open");
            return true;
        }
        if (SplitMirrorManager.getInstance().onMirroring()) {
            L.d(TAG, "Split Mirror is already open");
            return true;
        }
        return false;
    }

    public static boolean denyProjectionPermission() {
        if (!MediaProjectService.getInstance().canUseSystemVirtualDisplay() && MediaProjectImageAvailableListener.getMediaProjection() == null) {
            /*---- 投屏未连接, 无投屏权限 ----*/
            return !hasProjectionPermission();
        }
        return false;
    }

    /**
     * 判断是否有投屏权限
     */
    public static boolean hasProjectionPermission() {
        try {
            Context context = MainApplication.getInstance();
            int uid = android.os.Process.myUid();
            String packageName = context.getPackageName();
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            // Either grant is enough: the CAPTURE_VIDEO_OUTPUT permission, or the project_media
            // app op in MODE_ALLOWED. noteOpNoThrow returns a mode instead of throwing when the op
            // is denied. Any Throwable, such as a null app ops service, gives false.
            boolean hasCaptureVideoOutput = context.getPackageManager().checkPermission("android.permission.CAPTURE_VIDEO_OUTPUT", packageName) == PackageManager.PERMISSION_GRANTED;
            boolean hasProjectMedia = appOpsManager.noteOpNoThrow("android:project_media", uid, packageName) == AppOpsManager.MODE_ALLOWED;
            L.e("MirrorUtils", "hasProjectionPermission() hasCaptureVideoOutput:" + hasCaptureVideoOutput + ", hasProjectMedia:" + hasProjectMedia);
            return hasCaptureVideoOutput || hasProjectMedia;
        } catch (Throwable e) {
            L.e("MirrorUtils", e);
        }
        return false;
    }
}
