package net.fennora.sytaren.system;

import android.content.Context;
import android.os.Environment;

import com.amap.api.maps.offlinemap.OfflineMapManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.fennora.sytaren.utils.L;

/**
 * The one AMap offline-map manager of the app, whose download events go to the offline-map page
 * listening at the moment.
 */
public class MyOffLineMapManager implements OfflineMapManager.OfflineMapDownloadListener {
    private static final String TAG = "MyOffLineMapManager";
    private static MyOffLineMapManager instance;
    private final Context context;
    private OfflineMapManager offlineMapManager;
    private MyOfflineMapDownloadListener listener;

    /**
     * The AMap download events: status and percentage of a city, the result of an update check
     * and of a removal.
     */
    public interface MyOfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String downName);

        void onCheckUpdate(boolean hasNew, String name);

        void onRemove(boolean success, String name, String describe);
    }

    private MyOffLineMapManager(Context context) {
        // The application context is kept so the single instance does not hold an activity,
        // falling back to the given context when it is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized MyOffLineMapManager getMyOffLineMapManager(Context context) {
        if (instance == null) {
            instance = new MyOffLineMapManager(context);
        }
        return instance;
    }

    /**
     * One listener at a time: setting one replaces the previous one. Events that arrive with none
     * set are dropped.
     */
    public void setMyOffLineListener(MyOfflineMapDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * The AMap manager, made on first use; null when the map engine can not start here.
     */
    public synchronized OfflineMapManager getOfflineMapManager() {
        if (offlineMapManager == null) {
            // Throwable is caught because the map engine can fail to load on some devices. The
            // field then stays null and the next call tries again.
            try {
                offlineMapManager = new OfflineMapManager(context, this);
            } catch (Throwable e) {
                L.e(TAG, e);
            }
        }
        return offlineMapManager;
    }

    @Override
    public void onDownload(int status, int completeCode, String downName) {
        if (listener != null) listener.onDownload(status, completeCode, downName);
    }

    @Override
    public void onCheckUpdate(boolean hasNew, String name) {
        if (listener != null) listener.onCheckUpdate(hasNew, name);
    }

    @Override
    public void onRemove(boolean success, String name, String describe) {
        if (listener != null) listener.onRemove(success, name, describe);
    }

    /**
     * The root of a removable storage (an SD card) other than the phone's own, or "" when there
     * is none.
     */
    public static String getAvailableExtPath(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        File primary = Environment.getExternalStorageDirectory();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) continue;
                String path = dir.getAbsolutePath();
                // e.g. "/storage/sdcard1/Android/data/pkg/files" gives "/storage/sdcard1". A path
                // without "/Android/" after its first character is kept whole.
                int index = path.indexOf("/Android/");
                String root = index > 0 ? path.substring(0, index) : path;
                // The first root that differs from the primary storage is returned. When the
                // primary is null, the first non-null entry wins.
                if (primary == null || !root.equals(primary.getAbsolutePath())) {
                    return root;
                }
            }
        }
        return "";
    }

    /**
     * Copies a folder (with its subfolders) into another; true when every file was copied.
     */
    public static boolean copyFolder(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        // Fails when the source is not a folder or the target can not be made.
        if (!source.isDirectory() || (!target.isDirectory() && !target.mkdirs())) {
            return false;
        }
        File[] files = source.listFiles();
        if (files == null) return false;
        for (File file : files) {
            // A file of the same name in the target is overwritten.
            File dest = new File(target, file.getName());
            if (file.isDirectory()) {
                if (!copyFolder(file.getAbsolutePath(), dest.getAbsolutePath())) return false;
            } else {
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    L.e(TAG, e);
                    // Copying stops at the first failure. Files already copied stay in the target.
                    return false;
                }
            }
        }
        return true;
    }
}
