/*
 * Serves the host app's questions about the car's VM and turns VM events into host callbacks.
 * Storage answers come from VmMirrorAppHelper. The phone-space check is delegated to it, while the
 * overflow check sums every listed app's size against a remind limit that loadTwinSpaceRemindSize
 * reads from preferences. Install, ROM and page events go to one volatile host callback, copied to
 * a local before each use. Storage warnings fall back to a toast when no callback is set; other
 * events are only logged or dropped. release clears the callback.
 */
package net.fennora.sytaren.ec.twinspace;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * The car's Android VM (twin space): storage checks against the phone's free space and the
 * user's remind size (preference "twin_space_remind_size", MiB, default 4096), the recently opened
 * apps, and the events for the host app (with a toast when no host callback is set).
 */
public class TwinSpaceManager implements ITwinSpaceManager {
    private static final String TAG = "TwinSpaceManager";
    private static final String KEY_REMIND_SIZE = "twin_space_remind_size";
    /**
     * Until loadTwinSpaceRemindSize runs, the limit is 4096 MiB, that is 4096 × 1024 × 1024 =
     * 4,294,967,296 bytes.
     */
    private volatile long mRemindSizeBytes = 4096L * 1024 * 1024;
    private volatile TwinSpaceCallback mCallback;

    public void loadTwinSpaceRemindSize() {
        // The stored value is in MiB. Multiplying by 1024L makes the arithmetic long, so 4096
        // becomes 4,294,967,296 bytes instead of overflowing int.
        mRemindSizeBytes = SpUtil.getInt(MainApplication.getInstance(), KEY_REMIND_SIZE, 4096) * 1024L * 1024L;
    }

    @Override
    public Bitmap getAppIcon(TwinSpaceApp app) {
        if (app == null || TextUtils.isEmpty(app.iconPath)) {
            return null;
        }
        // decodeFile yields null when the file is missing or not a decodable image, so callers get
        // null here just as for a missing path.
        return BitmapFactory.decodeFile(app.iconPath);
    }

    @Override
    public boolean isStorageNotEnough() {
        return VmMirrorAppHelper.getInstance().isPhoneStorageNotEnough();
    }

    @Override
    public boolean isTotalStorageOverflow() {
        long total = 0;
        for (VMBridge.InstallAppInfo info : VmMirrorAppHelper.getInstance().getVmAppList()) {
            total += info.size;
        }
        // With apps of 3 GiB and 2 GiB, the 5 GiB total exceeds the default 4 GiB limit and this
        // returns true. An empty list totals 0 and never does with a positive limit.
        return total > mRemindSizeBytes;
    }

    @Override
    public void dispatchStorageNotEnough(boolean fromCar) {
        TwinSpaceCallback callback = mCallback;
        L.w(TAG, "storage not enough, fromCar:" + fromCar);
        if (callback != null) {
            callback.onStorageNotEnough(fromCar);
        } else {
            CToast.show(MainApplication.getInstance().getString(R.string.vm_storage_not_enough));
        }
    }

    @Override
    public void dispatchReachRemindSize() {
        TwinSpaceCallback callback = mCallback;
        L.w(TAG, "reach remind size " + mRemindSizeBytes);
        if (callback != null) {
            callback.onReachRemindSize(mRemindSizeBytes);
        } else {
            CToast.show(MainApplication.getInstance().getString(R.string.vm_storage_reach_remind_size));
        }
    }

    @Override
    public void setTwinSpaceCallback(TwinSpaceCallback callback) {
        mCallback = callback;
    }

    public void callbackCarInstallApp(TwinSpaceApp app) {
        dispatchInstall(app, "car");
    }

    public void callbackCarInstallAppByMarker(TwinSpaceApp app) {
        dispatchInstall(app, "marker");
    }

    public void callbackCarInstallAppByDownload(TwinSpaceApp app) {
        dispatchInstall(app, "download");
    }

    private void dispatchInstall(TwinSpaceApp app, String how) {
        L.d(TAG, "install " + how + ": " + app);
        TwinSpaceCallback callback = mCallback;
        if (callback != null) {
            callback.onCarInstallApp(app, how);
        }
    }

    public void callbackDownloadInstallRom() {
        dispatchRom("download_install_rom");
    }

    public void callbackUninstallRom() {
        dispatchRom("uninstall_rom");
    }

    private void dispatchRom(String event) {
        L.d(TAG, "rom: " + event);
        TwinSpaceCallback callback = mCallback;
        if (callback != null) {
            callback.onRomEvent(event);
        }
    }

    /**
     * A VM app came to the front on the car: it goes to the top of the recently opened apps.
     */
    public void onAppOpenPage(TwinSpaceApp app) {
        // The history is updated even when no callback is set, so getRecentOpenedHistory stays
        // current.
        TwinSpaceAppHistoryUtil.addRecentOpenedHistory(MainApplication.getInstance(), app.packageName);
        TwinSpaceCallback callback = mCallback;
        if (callback != null) {
            callback.onAppPage(app, true);
        }
    }

    public void onAppClosePage(TwinSpaceApp app) {
        TwinSpaceCallback callback = mCallback;
        if (callback != null) {
            callback.onAppPage(app, false);
        }
    }

    public void release() {
        mCallback = null;
    }

    /**
     * Shuts the VM down when the SDK ends.
     */
    public void powerOffTwinSpace() {
        // disableVM is called only while the VM reports running, so a stopped VM is left alone.
        if (VMBridge.getImpl().isRunning()) {
            VMBridge.getImpl().disableVM();
        }
    }
}
