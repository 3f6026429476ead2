// Stand-in for the file-downloader library org.wlf.filedownloader (com.github.wlfcolin:file-downloader,
// not served): called members only; downloads run over HTTP with OkHttp (served).
package org.wlf.filedownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.wlf.filedownloader.file_download.base.OnStopFileDownloadTaskListener;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnDownloadFileChangeListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;

/**
 * The downloader: one background download per URL, resumed from its temp file with an HTTP
 * range request, moved to its file name when complete. Events reach the listeners on the main
 * thread.
 */
public final class FileDownloader {
    private static FileDownloadConfiguration configuration;
    /**
     * Download records live only in these in-memory maps in this stub, so they are lost when the
     * process ends, unlike the library, which keeps them in a database.
     */
    private static final Map<String, DownloadFileInfo> FILES = new ConcurrentHashMap<>();
    private static final Map<String, Future<?>> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> RETRIES = new ConcurrentHashMap<>();
    private static final List<OnFileDownloadStatusListener> STATUS_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<OnDownloadFileChangeListener> CHANGE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static Handler handler;

    private FileDownloader() {
    }

    public static synchronized void init(FileDownloadConfiguration config) {
        configuration = config;
    }

    public static boolean isInit() {
        return configuration != null;
    }

    private static void post(Runnable runnable) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        if (listener != null && !STATUS_LISTENERS.contains(listener)) STATUS_LISTENERS.add(listener);
    }

    public static void registerDownloadFileChangeListener(OnDownloadFileChangeListener listener) {
        if (listener != null && !CHANGE_LISTENERS.contains(listener)) CHANGE_LISTENERS.add(listener);
    }

    public static DownloadFileInfo getDownloadFile(String url) {
        return url == null ? null : FILES.get(url);
    }

    public static DownloadFileInfo getDownloadFileBySavePath(String savePath) {
        for (DownloadFileInfo info : FILES.values()) {
            if (info.getFilePath().equals(savePath)) return info;
        }
        return null;
    }

    /**
     * Known URL: onDetectUrlFileExist; else the size is asked for and onDetectNewDownloadFile
     * told where it would be saved.
     */
    public static void detect(String url, OnDetectBigUrlFileListener listener) {
        if (FILES.containsKey(url)) {
            post(() -> listener.onDetectUrlFileExist(url));
            return;
        }
        EXECUTOR.execute(() -> {
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).head().build()).execute()) {
                if (!response.isSuccessful()) {
                    post(() -> listener.onDetectUrlFileFailed(url, new OnDetectBigUrlFileListener.DetectBigUrlFileFailReason(
                            OnDetectBigUrlFileListener.DetectBigUrlFileFailReason.TYPE_HTTP_RESPONSE_CODE_ERROR, "code " + response.code())));
                    return;
                }
                String length = response.header("Content-Length");
                long size = length == null ? -1 : Long.parseLong(length);
                String name = url.substring(url.lastIndexOf('/') + 1);
                String dir = configuration != null ? configuration.fileDownloadDir : null;
                post(() -> listener.onDetectNewDownloadFile(url, dir, name, size));
            } catch (Exception e) {
                post(() -> listener.onDetectUrlFileFailed(url, new OnDetectBigUrlFileListener.DetectBigUrlFileFailReason(
                        OnDetectBigUrlFileListener.DetectBigUrlFileFailReason.TYPE_URL_ILLEGAL, String.valueOf(e.getMessage()))));
            }
        });
    }

    public static void createAndStart(String url, String saveDir, String fileName, DownloadConfiguration config) {
        DownloadFileInfo info = new DownloadFileInfo(url, saveDir, fileName);
        FILES.put(url, info);
        RETRIES.put(url, config == null ? 0 : config.retryDownloadTimes);
        for (OnDownloadFileChangeListener l : CHANGE_LISTENERS) post(() -> l.onDownloadFileCreated(info));
        run(info);
    }

    /**
     * Continues the download of url (saved at savePath when it is not known yet).
     */
    public static void start(String url, String savePath) {
        DownloadFileInfo info = FILES.get(url);
        if (info == null) {
            File file = new File(savePath);
            info = new DownloadFileInfo(url, file.getParent(), file.getName());
            FILES.put(url, info);
        }
        if (TASKS.containsKey(url)) return;
        run(info);
    }

    public static void pause(String url, OnStopFileDownloadTaskListener listener) {
        Future<?> task = TASKS.remove(url);
        DownloadFileInfo info = FILES.get(url);
        if (task == null || info == null) {
            if (listener != null) post(() -> listener.onStopFileDownloadTaskFailed(url, new OnStopFileDownloadTaskListener.StopDownloadFileTaskFailReason(
                    OnStopFileDownloadTaskListener.StopDownloadFileTaskFailReason.TYPE_TASK_HAS_BEEN_STOPPED, "not downloading")));
            return;
        }
        task.cancel(true);
        status(info, DownloadFileInfo.STATUS_PAUSED);
        for (OnFileDownloadStatusListener l : STATUS_LISTENERS) post(() -> l.onFileDownloadStatusPaused(info));
        if (listener != null) post(() -> listener.onStopFileDownloadTaskSucceed(url));
    }

    public static void delete(String url, boolean deleteDownloadedFile, OnDeleteDownloadFileListener listener) {
        Future<?> task = TASKS.remove(url);
        if (task != null) task.cancel(true);
        DownloadFileInfo info = FILES.remove(url);
        if (info == null) {
            if (listener != null) post(() -> listener.onDeleteDownloadFileFailed(null, "not exist"));
            return;
        }
        if (deleteDownloadedFile) {
            new File(info.getFilePath()).delete();
            new File(info.getTempFilePath()).delete();
        }
        for (OnDownloadFileChangeListener l : CHANGE_LISTENERS) post(() -> l.onDownloadFileDeleted(info));
        if (listener != null) post(() -> listener.onDeleteDownloadFileSuccess(info));
    }

    private static void status(DownloadFileInfo info, int status) {
        info.status = status;
        for (OnDownloadFileChangeListener l : CHANGE_LISTENERS) {
            post(() -> l.onDownloadFileUpdated(info, OnDownloadFileChangeListener.Type.DOWNLOAD_STATUS));
        }
    }

    private static void run(DownloadFileInfo info) {
        status(info, DownloadFileInfo.STATUS_WAITING);
        for (OnFileDownloadStatusListener l : STATUS_LISTENERS) post(() -> l.onFileDownloadStatusWaiting(info));
        TASKS.put(info.getUrl(), EXECUTOR.submit(() -> download(info)));
    }

    private static void fail(DownloadFileInfo info, String type, String message) {
        TASKS.remove(info.getUrl());
        int retries = RETRIES.getOrDefault(info.getUrl(), 0);
        if (retries > 0) {
            RETRIES.put(info.getUrl(), retries - 1);
            status(info, DownloadFileInfo.STATUS_RETRYING);
            for (OnFileDownloadStatusListener l : STATUS_LISTENERS) {
                if (l instanceof OnRetryableFileDownloadStatusListener) {
                    post(() -> ((OnRetryableFileDownloadStatusListener) l).onFileDownloadStatusRetrying(info, retries));
                }
            }
            run(info);
            return;
        }
        status(info, DownloadFileInfo.STATUS_ERROR);
        OnFileDownloadStatusListener.FileDownloadStatusFailReason reason = new OnFileDownloadStatusListener.FileDownloadStatusFailReason(type, message);
        for (OnFileDownloadStatusListener l : STATUS_LISTENERS) post(() -> l.onFileDownloadStatusFailed(info.getUrl(), info, reason));
    }

    private static void download(DownloadFileInfo info) {
        status(info, DownloadFileInfo.STATUS_PREPARING);
        for (OnFileDownloadStatusListener l : STATUS_LISTENERS) post(() -> l.onFileDownloadStatusPreparing(info));
        File temp = new File(info.getTempFilePath());
        File parent = temp.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            fail(info, OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST, "can not create " + parent);
            return;
        }
        long start = temp.exists() ? temp.length() : 0;
        Request.Builder request = new Request.Builder().url(info.getUrl());
        if (start > 0) request.header("Range", "bytes=" + start + "-");
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                fail(info, "TYPE_RESPONSE_CODE_ERROR", "code " + response.code());
                return;
            }
            boolean resumed = response.code() == 206;
            long length = response.body().contentLength();
            info.downloadedSize = resumed ? start : 0;
            info.fileSize = length < 0 ? -1 : info.downloadedSize + length;
            status(info, DownloadFileInfo.STATUS_PREPARED);
            for (OnFileDownloadStatusListener l : STATUS_LISTENERS) post(() -> l.onFileDownloadStatusPrepared(info));
            status(info, DownloadFileInfo.STATUS_DOWNLOADING);
            long begin = System.currentTimeMillis();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp, resumed)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (Thread.currentThread().isInterrupted()) return;
                    out.write(buffer, 0, n);
                    info.downloadedSize += n;
                    long elapsed = Math.max(1, System.currentTimeMillis() - begin);
                    float speed = info.downloadedSize / (float) elapsed;
                    long remaining = info.fileSize > 0 && speed > 0 ? (long) ((info.fileSize - info.downloadedSize) / speed / 1000) : -1;
                    for (OnFileDownloadStatusListener l : STATUS_LISTENERS) post(() -> l.onFileDownloadStatusDownloading(info, speed, remaining));
                }
            }
            File target = new File(info.getFilePath());
            if (target.exists()) target.delete();
            if (!temp.renameTo(target)) {
                fail(info, OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST, "can not save " + target);
                return;
            }
            TASKS.remove(info.getUrl());
            status(info, DownloadFileInfo.STATUS_COMPLETED);
            for (OnFileDownloadStatusListener l : STATUS_LISTENERS) post(() -> l.onFileDownloadStatusCompleted(info));
        } catch (Exception e) {
            if (!Thread.currentThread().isInterrupted()) {
                fail(info, OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_NETWORK_DENIED, String.valueOf(e.getMessage()));
            }
        }
    }
}
