/*
 * Turns FileDownloader task events for app APK downloads into VMBridge.VmAppDownloadListener
 * calls, and sends task control through the shared BaseDownloadManager. startDownload gives the
 * manager the task, the app info and one shared internal listener. That listener casts each task's
 * tag to VMBridge.InstallAppInfo and reports begin, progress percentage, pause, success with the
 * local file path, and errors. Only one app listener is kept: each valid startDownload replaces
 * it, so events from earlier tasks also reach the newest one. The remaining helpers look up,
 * query, pause and resume tasks, and treat a null task as nothing to do.
 */
package net.fennora.sytaren.mirror.vm;

import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.utils.L;

public class VmAppDownloadUtils {

    /**
     * One listener instance serves every task; each callback that forwards anything first checks
     * that an app listener is set.
     */
    private FileDownloadListener downloadListener = new FileDownloadSampleListener() {

        @Override
        protected void blockComplete(BaseDownloadTask task) {
            L.d("VmAppDownloadUtils", "blockComplete-> url=" + task.getUrl());
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            L.d("VmAppDownloadUtils", "completed-> url=" + task.getUrl());
            // Stores the downloaded file path on the tag's info object before reporting success,
            // so the receiver can find the APK.
            if (appDownloadListener != null) {
                VMBridge.InstallAppInfo info = (VMBridge.InstallAppInfo) task.getTag();
                info.localApkPath = task.getPath();
                appDownloadListener.onAppDownloadSuccess(info);
            }
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            L.d("VmAppDownloadUtils", "connected-> isContinue=" + isContinue + " ,soFarBytes=" + soFarBytes
                    + " ,totalBytes=" + totalBytes + " ,url=" + task.getUrl());
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            L.e("VmAppDownloadUtils", "error-> status=" + (int) task.getStatus() + " ,Throwable="
                    + e + " ,url=" + task.getUrl());
            if (appDownloadListener != null) {
                VMBridge.InstallAppInfo info = (VMBridge.InstallAppInfo) task.getTag();
                appDownloadListener.onAppDownloadError(info, e);
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            L.d("VmAppDownloadUtils", "paused-> soFarBytes=" + soFarBytes + " ,totalBytes=" + totalBytes + " ,url="
                    + task.getUrl());
            if (appDownloadListener != null) {
                VMBridge.InstallAppInfo info = (VMBridge.InstallAppInfo) task.getTag();
                // The percentage is truncated, e.g. 512 of 2048 bytes gives 25.
                appDownloadListener.onAppDownloadPaused(info, (int) ((float) soFarBytes / (float) totalBytes * 100f));
            }
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            L.d("VmAppDownloadUtils", "pending-> url=" + task.getUrl());
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            L.d("VmAppDownloadUtils", "progress-> soFarBytes=" + soFarBytes + " ,totalBytes=" + totalBytes
                    + " ,url=" + task.getUrl());
            if (appDownloadListener != null) {
                VMBridge.InstallAppInfo info = (VMBridge.InstallAppInfo) task.getTag();
                appDownloadListener.onAppDownloadProgress(info, (int) ((float) soFarBytes / (float) totalBytes * 100f));
            }
        }

        @Override
        protected void retry(BaseDownloadTask task, Throwable e, int retryCount, int soFarBytes) {
            L.w("VmAppDownloadUtils", "retry-> retryingTimes=" + retryCount + " ,soFarBytes=" + soFarBytes
                    + " ,Throwable=" + e + " ,url=" + task.getUrl());
        }

        @Override
        protected void started(BaseDownloadTask task) {
            L.d("VmAppDownloadUtils", "started-> url=" + task.getUrl());
            if (appDownloadListener != null) {
                VMBridge.InstallAppInfo info = (VMBridge.InstallAppInfo) task.getTag();
                appDownloadListener.onAppDownloadBegin(info);
            }
        }

        // FileDownloader calls warn for a task whose URL or storage path matches one already in
        // progress; here it is reported through the error callback with a fixed message.
        @Override
        protected void warn(BaseDownloadTask task) {
            L.e("VmAppDownloadUtils", "warn-> status=" + (int) task.getStatus() + " ,url=" + task.getUrl());
            if (appDownloadListener != null) {
                VMBridge.InstallAppInfo info = (VMBridge.InstallAppInfo) task.getTag();
                appDownloadListener.onAppDownloadError(info, new Exception("Tasks with the same download connection or storage path already exist"));
            }
        }
    };

    /**
     * Replaced on every startDownload call whose inputs are not null.
     */
    private VMBridge.VmAppDownloadListener appDownloadListener;

    private VmAppDownloadUtils() {
    }

    public static VmAppDownloadUtils getInstance() {
        return VmAppDownloadUtilsHolder.instance;
    }

    public void startDownload(BaseDownloadTask downloadTask, VMBridge.InstallAppInfo mSelectedSwitchApp,
                              VMBridge.VmAppDownloadListener downloadListener) {
        L.d("VmAppDownloadUtils", "startDownload: " + downloadTask + ", " + mSelectedSwitchApp);
        // An invalid call returns before replacing the app listener, so the previous listener
        // keeps receiving events.
        if (mSelectedSwitchApp == null || downloadTask == null) {
            L.e("VmAppDownloadUtils", "startDownload: invalid input params, return!");
            return;
        }
        appDownloadListener = downloadListener;
        BaseDownloadManager.getInstance().startDownload(downloadTask, mSelectedSwitchApp, this.downloadListener);
    }

    private static class VmAppDownloadUtilsHolder {
        private static final VmAppDownloadUtils instance = new VmAppDownloadUtils();
    }

    public boolean hasDownloadTask(BaseDownloadTask downloadTask) {
        final byte downloadStatus = getDownloadStatus(downloadTask);
        // Statuses 0 and -3 both count as no task; a null task yields 0 from getDownloadStatus, so
        // it also reports false.
        boolean hasDownloadTask = downloadStatus != 0 && -3 != downloadStatus;
        L.d("VmAppDownloadUtils", "hasDownloadTask: " + hasDownloadTask + " ," + downloadTask);
        return hasDownloadTask;
    }

    public byte getDownloadStatus(BaseDownloadTask downloadTask) {
        byte downloadStatus = 0;
        // A null task gives status 0 instead of calling the manager.
        if (downloadTask != null) {
            downloadStatus = BaseDownloadManager.getInstance().getStatus(downloadTask);
        }
        return downloadStatus;
    }

    public BaseDownloadTask getDownloadTask(VMBridge.InstallAppInfo mSelectedSwapApp, String localApkPath) {
        L.d("VmAppDownloadUtils", "getDownloadTask: " + mSelectedSwapApp + ", " + localApkPath);
        if (mSelectedSwapApp == null || TextUtils.isEmpty(localApkPath)) {
            L.e("VmAppDownloadUtils", "getDownloadTask: invalid input params, return!");
            return null;
        }

        // The task is looked up by the app's downloadPath together with the local APK path; null
        // is returned when either input is missing.
        return BaseDownloadManager.getInstance().getDownloadTask(mSelectedSwapApp.downloadPath, localApkPath);
    }

    public int getProgress(BaseDownloadTask downloadTask) {
        int progress = 0;
        if (downloadTask != null) {
            final int count = BaseDownloadManager.getInstance().getSmallFileTotalBytes(downloadTask);
            final float current = BaseDownloadManager.getInstance().getSmallFileSoFarBytes(downloadTask);
            // Uses the manager's small-file byte counts and truncates, e.g. 300 of 1200 bytes
            // gives 25.
            progress = (int) (current / (float) count * 100);
        }
        return progress;
    }

    public void pauseDownload(BaseDownloadTask downloadTask) {
        L.d("VmAppDownloadUtils", "pauseDownload: " + downloadTask);
        // A null task is logged and ignored, so calling this before a download has started does
        // nothing.
        if (downloadTask != null) {
            BaseDownloadManager.getInstance().pauseDownload(downloadTask);
        } else {
            L.w("VmAppDownloadUtils", "pauseDownload: skip when not startDownload");
        }
    }

    public void continueDownload(BaseDownloadTask downloadTask) {
        L.d("VmAppDownloadUtils", "continueDownload: " + downloadTask);
        // Same null handling as pauseDownload.
        if (downloadTask != null) {
            BaseDownloadManager.getInstance().continueDownload(downloadTask);
        } else {
            L.w("VmAppDownloadUtils", "continueDownload: skip when not startDownload");
        }
    }

    public boolean isDownloading(BaseDownloadTask downloadTask) {
        boolean isDownloading = false;
        if (downloadTask != null) {
            // Reads the task's own running flag rather than asking the manager for a status.
            isDownloading = downloadTask.isRunning();
        }
        return isDownloading;
    }
}
