/*
 * A lazily created singleton that wraps BaseDownloadManager for the VM ROM download. startDownload
 * stores the caller's listener and puts the progress report count on the task. It then starts the
 * task with one shared FileDownloadSampleListener, which turns each downloader event into a
 * VmRomDownloadListener call and recovers the ROM bean from the task tag. There is a single
 * listener field, so each startDownload replaces the listener for tasks that are already running.
 * The control and query methods return false or 0 for a null task instead of calling the manager.
 */
package net.fennora.sytaren.mirror.vm;

import android.text.TextUtils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;

import java.io.IOException;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.utils.L;

/**
 * Downloads the twin space (VM) ROM through the shared file downloader and hands its progress to
 * one VmRomDownloadListener; each task's tag is the ROM it downloads.
 */
public class VmRomDownloadUtils {
    private static final String TAG = "VmRomDownloadUtils";

    /**
     * Error code when the download fails for any reason other than lack of storage.
     */
    public static final int ERROR_DOWNLOAD_EXCEPTION = -1;

    /**
     * Shared by every task, null until the first startDownload, and replaced by each later one.
     */
    private VMBridge.VmRomDownloadListener romDownloadListener;
    /**
     * Applied to a task only in startDownload, so a change affects tasks started after it.
     */
    private int callbackProgressTimes = 100;

    /**
     * Every callback checks for null because startDownload accepts a null listener.
     */
    private final FileDownloadSampleListener downloadListener = new FileDownloadSampleListener() {
        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            if (romDownloadListener != null) {
                romDownloadListener.connected(romOf(task), isContinue, soFarBytes, totalBytes);
            }
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (romDownloadListener != null) {
                romDownloadListener.onProgress(romOf(task), soFarBytes, totalBytes);
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (romDownloadListener != null) {
                romDownloadListener.paused(romOf(task), soFarBytes, totalBytes);
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            if (romDownloadListener != null) {
                romDownloadListener.completed(romOf(task));
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            // Logged even when no listener is set, so failures are still visible.
            L.e(TAG, "error: " + e);
            if (romDownloadListener != null) {
                romDownloadListener.error(romOf(task), errorCodeOf(e));
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            // Only logged. The ROM listener gets no call for this event.
            L.w(TAG, "warn: the same download already runs " + task.getUrl());
        }
    };

    private VmRomDownloadUtils() {
    }

    private static class Holder {
        private static final VmRomDownloadUtils INSTANCE = new VmRomDownloadUtils();
    }

    public static VmRomDownloadUtils getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Gives null when the tag is missing or is not a ROM bean, so listener calls can receive a
     * null ROM.
     */
    private static VMBridge.VmRomInfoBean romOf(BaseDownloadTask task) {
        Object tag = task.getTag();
        return tag instanceof VMBridge.VmRomInfoBean ? (VMBridge.VmRomInfoBean) tag : null;
    }

    /**
     * A storage shortage (no space left on the device) has its own code, any other failure
     * ERROR_DOWNLOAD_EXCEPTION.
     */
    static int errorCodeOf(Throwable e) {
        // Walks the whole cause chain, so a wrapped failure still counts. For example, a
        // RuntimeException caused by an IOException whose message contains ENOSPC gives the
        // out-of-space code. A message containing "No space" matches too, because it is lowercased
        // first.
        for (Throwable t = e; t != null; t = t.getCause()) {
            String message = t.getMessage();
            if (t instanceof IOException && message != null
                    && (message.contains("ENOSPC") || message.toLowerCase().contains("no space"))) {
                return VMBridge.VmRomDownloadListener.ERROR_DOWNLOAD_EXCEPTION_OUT_OF_SPACE;
            }
        }
        return ERROR_DOWNLOAD_EXCEPTION;
    }

    /**
     * The task downloading the ROM (from its romPath address) to savePath; null without a ROM or
     * path.
     */
    public BaseDownloadTask getDownloadTask(VMBridge.VmRomInfoBean romInfoBean, String savePath) {
        // TextUtils.isEmpty rejects both null and "", for the address and the save path alike.
        if (romInfoBean == null || TextUtils.isEmpty(romInfoBean.romPath) || TextUtils.isEmpty(savePath)) {
            L.e(TAG, "getDownloadTask: invalid input params " + romInfoBean + ", " + savePath);
            return null;
        }
        return BaseDownloadManager.getInstance().getDownloadTask(romInfoBean.romPath, savePath);
    }

    public boolean startDownload(BaseDownloadTask task, VMBridge.VmRomInfoBean romInfoBean, VMBridge.VmRomDownloadListener listener) {
        if (task == null || romInfoBean == null) {
            L.e(TAG, "startDownload: invalid input params");
            return false;
        }
        // Set before the task starts, so the first connected callback already reaches this
        // listener.
        romDownloadListener = listener;
        // Must be set before the start, as the downloader reads it once the task is running.
        task.setCallbackProgressTimes(callbackProgressTimes);
        return BaseDownloadManager.getInstance().startDownload(task, romInfoBean, downloadListener);
    }

    public boolean continueDownload(BaseDownloadTask task) {
        // A null task short-circuits to false, and the manager is never called.
        return task != null && BaseDownloadManager.getInstance().continueDownload(task);
    }

    public boolean pauseDownload(BaseDownloadTask task) {
        return task != null && BaseDownloadManager.getInstance().pauseDownload(task);
    }

    public boolean clearTask(BaseDownloadTask task) {
        return task != null && BaseDownloadManager.getInstance().clearTask(task);
    }

    public int getTotalBytes(BaseDownloadTask task) {
        // 0 for a null task, which getDownloadProgress reads as size unknown.
        return task == null ? 0 : BaseDownloadManager.getInstance().getSmallFileTotalBytes(task);
    }

    public int getSoFarBytes(BaseDownloadTask task) {
        return task == null ? 0 : BaseDownloadManager.getInstance().getSmallFileSoFarBytes(task);
    }

    public byte getDownloadStatus(BaseDownloadTask task) {
        // A null task gives 0, the same as a task the manager reports with status 0.
        return task == null ? 0 : BaseDownloadManager.getInstance().getStatus(task);
    }

    /**
     * Share of the ROM downloaded, 0 to 1 (0 while the size is unknown).
     */
    public float getDownloadProgress(BaseDownloadTask task) {
        int total = getTotalBytes(task);
        // The cast avoids integer division: 30 of 120 bytes gives 0.25 instead of 0. Math.min caps
        // the share at 1 should the bytes so far pass the total.
        return total <= 0 ? 0f : Math.min(1f, getSoFarBytes(task) / (float) total);
    }

    /**
     * How many progress reports a whole download gives.
     */
    public void setCallbackProgressTimes(int times) {
        callbackProgressTimes = times;
    }

    public int getCallbackProgressTimes() {
        return callbackProgressTimes;
    }
}
