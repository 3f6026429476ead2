/*
 * Walks the music and download folders, or the whole external storage, on a pool thread and
 * gathers the audio paths. It hands them to MediaScannerConnection in a single scanFile call. The
 * shared singleton counts the scanner's per-file callbacks and calls the listener once the last
 * one arrives. The listener is called off the main thread: on the pool thread when no file was
 * found, otherwise from the scanner's callback.
 */
package net.fennora.sytaren.music.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.utils.L;

/**
 * Asks the media store to scan the music folders of the device, so that songs copied there show in
 * the local music list; the listener hears when the scan is done.
 */
public class ScanUtils {
    private static final String TAG = "ScanUtils";
    private static final ScanUtils sInstance = new ScanUtils();
    private OnScanListener mListener;

    public interface OnScanListener {
        void onScanFinished();
    }

    public static ScanUtils get() {
        return sInstance;
    }

    public void setListener(OnScanListener listener) {
        mListener = listener;
    }

    /**
     * @param wholeDisk scan the whole external storage, not only the music and download folders
     */
    public void init(Context context, boolean wholeDisk) {
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            List<String> paths = new ArrayList<>();
            if (wholeDisk) {
                // The walk lists a folder while depth is at least 0, so depth 6 covers the root
                // and six levels of subfolders below it. Depth 4 covers four levels.
                collect(Environment.getExternalStorageDirectory(), paths, 6);
            } else {
                collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), paths, 4);
                collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), paths, 4);
            }
            L.d(TAG, "scan files: " + paths.size());
            if (paths.isEmpty()) {
                finish();
                return;
            }
            // A one-element array serves as a counter the lambda can change. The decrement runs
            // under its lock, so only the callback that brings it to zero calls finish.
            final int[] left = {paths.size()};
            // The application context is passed because it lives longer than the screen that
            // started the scan.
            MediaScannerConnection.scanFile(context.getApplicationContext(), paths.toArray(new String[0]), null,
                    (path, uri) -> {
                        synchronized (left) {
                            if (--left[0] == 0) {
                                finish();
                            }
                        }
                    });
        });
    }

    private void finish() {
        // The listener is read once into a local, so a setListener(null) between the check and the
        // call cannot cause a null call.
        OnScanListener listener = mListener;
        if (listener != null) {
            listener.onScanFinished();
        }
    }

    private static void collect(File dir, List<String> out, int depth) {
        if (dir == null || depth < 0 || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles returns null for folders that cannot be read; those are skipped.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Hidden entries are skipped, and for a hidden folder that includes everything inside
            // it.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file, out, depth - 1);
            } else if (MusicUtils.formatFilter(file.getPath())) {
                out.add(file.getPath());
            }
        }
    }
}
