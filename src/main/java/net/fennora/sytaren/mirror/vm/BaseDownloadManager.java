/*
 * Wraps the FileDownloader library as a lazily created singleton and caches one task per URL and
 * save-path pair. The constructor sets up the library with the application instance and binds its
 * service when the holder class is first loaded. getDownloadTask creates or reuses a task, and the
 * other protected methods start it with a listener and tag, pause or resume it, or clear it. The
 * progress and status getters read from the task object while it is in use, and otherwise from the
 * library's stored records by task id.
 */
package net.fennora.sytaren.mirror.vm;

import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.util.HashMap;
import java.util.Map;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

public class BaseDownloadManager {
    private static final String TAG = "BaseDownloadManager";

    /**
     * Keyed by the id FileDownloadUtils derives from URL and path, so repeated requests for the
     * same pair return the same task instance.
     */
    private Map<Integer, BaseDownloadTask> taskMap = new HashMap<>();

    private BaseDownloadManager() {
        FileDownloader.setup(MainApplication.getInstance());
        L.d(TAG, "BaseDownloadManager: construct: FileDownloader.setup");
        FileDownloader.getImpl().bindService();
    }

    public static BaseDownloadManager getInstance() {
        return BaseDownloadManagerHolder.instance;
    }

    /**
     * The instance is built when this holder class is initialised on the first getInstance call,
     * which the JVM performs once.
     */
    private static class BaseDownloadManagerHolder {

        private final static BaseDownloadManager instance = new BaseDownloadManager();

    }

    protected BaseDownloadTask getDownloadTask(String url, String savePath) {
        L.d(TAG, "getDownloadTask: url=" + url + " ,savePath=" + savePath);
        // Returns null for an empty URL or path, so callers must check before passing the task on.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
            L.e(TAG, "download: invalid input params, return!");
            return null;
        }
        BaseDownloadTask task;

        int id = FileDownloadUtils.generateId(url, savePath);
        task = taskMap.get(id);
        if (task == null) {
            task = FileDownloader.getImpl().create(url).setPath(savePath);
            taskMap.put(id, task);
        }
        return task;
    }

    protected boolean startDownload(BaseDownloadTask task, Object tag, FileDownloadListener listener) {
        L.d(TAG, "startDownload: " + task.getUrl());
        // One automatic retry, the given listener and the tag are attached before starting; the
        // start itself goes through continueDownload so its running check applies.
        task.setAutoRetryTimes(1)
                .setListener(listener)
                .setTag(tag);
        return continueDownload(task);
    }

    protected boolean pauseDownload(BaseDownloadTask task) {
        boolean result = task.pause();
        L.d(TAG, "pauseDownload: result=" + result + " ,url=" + task.getUrl());
        return result;
    }

    protected boolean continueDownload(BaseDownloadTask task) {
        L.d(TAG, "continueDownload: " + task.getUrl());
        // A task that is already running is left alone and reported as not started.
        if (task.isRunning()) {
            L.w(TAG, "continueDownload: skip when task is running");
            return false;
        }
        // A task without a listener has never gone through startDownload, so it cannot be started
        // here; for example, calling continueDownload right after getDownloadTask returns false.
        if (task.getListener() != null) {
            // A task object that has already been used is reset with reuse before it can start
            // again, for example after a pause.
            if (task.isUsing()) {
                task.reuse();
            }
            task.start();
            return true;
        } else {
            L.w(TAG, "continueDownload: skip when task not start");
            return false;
        }
    }

    protected boolean clearTask(BaseDownloadTask task) {
        L.d(TAG, "clearTask: " + task.getId());
        // Drops the cache entry, then asks the library to clear the stored record and target file
        // for the task id and path.
        taskMap.remove(task.getId());
        return FileDownloader.getImpl().clear(task.getId(), task.getTargetFilePath());
    }

    protected void clearAllTaskData() {
        L.w(TAG, "clearAllTaskData: ");
        FileDownloader.getImpl().clearAllTaskData();
    }

    protected int getSmallFileSoFarBytes(BaseDownloadTask task) {
        int bytes;
        // While the task object is in use, its own counter is read; otherwise, the library's
        // stored progress for the id is read and narrowed to int by the cast.
        if (task.isUsing()) {
            bytes = task.getSmallFileSoFarBytes();
        } else {
            long soFar = FileDownloader.getImpl().getSoFar(task.getId());
            bytes = (int) soFar;
        }
        L.d(TAG, "getSmallFileSoFarBytes: " + bytes);
        return bytes;
    }

    protected int getSmallFileTotalBytes(BaseDownloadTask task) {
        int bytes;
        if (task.isUsing()) {
            bytes = task.getSmallFileTotalBytes();
        } else {
            // Same choice as the so-far count: the task's own total while in use, otherwise the
            // stored total narrowed to int.
            long total = FileDownloader.getImpl().getTotal(task.getId());
            bytes = (int) total;
        }
        L.d(TAG, "getSmallFileTotalBytes: " + bytes);
        return bytes;
    }

    protected byte getStatus(BaseDownloadTask task) {
        byte status;
        if (task.isUsing()) {
            status = task.getStatus();
        } else {
            // Without an in-use task object, the status comes from the library by id and path.
            status = FileDownloader.getImpl().getStatus(task.getId(), task.getPath());
        }
        L.d(TAG, "getStatus: status=" + status);
        return status;
    }
}
