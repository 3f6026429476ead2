/*
 * Drives OTA package downloads through the FileDownloader library and reports their state to one
 * DownLoadListener. download, downloadAll and continueDownload first go through
 * verifyShowMobileDialog. It blocks when there is no network and may ask for confirmation on
 * mobile data. Only then is the work run: the md5 sidecar is written, the icon is fetched, and the
 * package download is detected and started. Library status callbacks are turned into listener
 * calls; on completion the package md5 is verified and both sidecar files must exist before
 * OtaManager's complete action runs. syncDownloadStatus maps library records back onto
 * CheckUpdateOtaUpdateData status and progress, and drops records whose files are gone. The
 * library listeners are registered only when the singleton is first built, so FileDownloader must
 * be initialised before get() is first called.
 */
package net.fennora.sytaren.system.ota;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorCheckedDialog;
import net.fennora.sytaren.common.dialog.StandardCheckedDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.common.ftp.OtaUtil;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.wlf.filedownloader.DownloadConfiguration;
import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.file_download.base.OnStopFileDownloadTaskListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnDownloadFileChangeListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;

/**
 * One shared instance holds a single listener slot, so each setDownloadListener call replaces the
 * previous receiver and only the latest one gets callbacks.
 */
public class OtaDownloadManager {

    private static final String TAG = "OtaDownloadManager";
    /**
     * Preference key read through SpUtil with a default of true. The mobile-data dialog therefore
     * shows until the user presses Continue with the checkbox ticked, which stores false and skips
     * the dialog from then on.
     */
    private static final String KEY_SHOW_MOBILE_DIALOG = "KEY_SHOW_MOBILE_DIALOG";
    private static OtaDownloadManager sInstance;

    /**
     * Every callback checks this for null, so downloads still run without a listener.
     * verifyShowMobileDialog also treats null as a reason to skip the dialog and run the action
     * directly.
     */
    private DownLoadListener mDownloadListener;

    public void setDownloadListener(DownLoadListener listener) {
        mDownloadListener = listener;
    }

    /**
     * The packageName arguments are DownloadFileInfo.getFileName() values, except
     * onDownloadComplete, which receives the local package file's name.
     */
    public interface DownLoadListener {
        void onDownloadWait(String packageName);

        void onDownloadStart(String packageName);

        void onDownloadFailed(String packageName, String type, String message);

        void onDownloadPause(String packageName);

        void onDownloadProgress(String packageName, double progress);

        void onDownloadComplete(String packageName);

        void onDownloadCancel();

        void onDownloadFileDelete(String packageName);

        /**
         * True selects MToast and DialogFactory.createDialog in verifyShowMobileDialog; false
         * selects CToast and the phone or virtual dialog factories.
         */
        boolean instanceofLayer();
    }

    /**
     * Registration happens only here. If FileDownloader is not yet initialised when the first
     * get() call builds the instance, no status or file-change events ever reach this manager,
     * because registration is never retried.
     */
    private OtaDownloadManager() {
        // 下载器已初始化时注册下载监听
        boolean isInit = FileDownloader.isInit();
        L.d(TAG, "OtaDownloadManager new instance FileDownloader isInit: " + isInit);

        if (isInit) {
            FileDownloader.registerDownloadStatusListener(fileDownloadStatusListener);
            FileDownloader.registerDownloadFileChangeListener(fileChangeListener);
        }
    }

    /**
     * The method-level lock and the inner block both ensure the constructor, and so listener
     * registration, runs once.
     */
    public static synchronized OtaDownloadManager get() {
        if (sInstance == null) {
            synchronized (OtaDownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new OtaDownloadManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only deletions are forwarded; creation and update events are ignored.
     */
    private final OnDownloadFileChangeListener fileChangeListener = new OnDownloadFileChangeListener() {

        @Override
        public void onDownloadFileCreated(DownloadFileInfo downloadFileInfo) {
        }

        @Override
        public void onDownloadFileUpdated(DownloadFileInfo downloadFileInfo, Type type) {
        }

        @Override
        public void onDownloadFileDeleted(DownloadFileInfo downloadFileInfo) {
            L.d(TAG, "onDownloadFileDeleted() downloadFileInfo: " + downloadFileInfo);

            // Unlike the status callbacks below, this one also guards against a null file info.
            if (mDownloadListener != null && downloadFileInfo != null) {
                mDownloadListener.onDownloadFileDelete(downloadFileInfo.getFileName());
            }
        }
    };

    /**
     * 下载状态监听
     */
    private final OnRetryableFileDownloadStatusListener fileDownloadStatusListener = new OnRetryableFileDownloadStatusListener() {

        // Each status callback logs and forwards the file name; Waiting maps to onDownloadWait.
        @Override
        public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
            L.d(TAG, "onFileDownloadStatusWaiting() " + downloadFileInfo);

            if (mDownloadListener != null) {
                mDownloadListener.onDownloadWait(downloadFileInfo.getFileName());
            }
        }

        // Retries are only logged and the listener is not told about them.
        @Override
        public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes) {
            L.d(TAG, "onFileDownloadStatusRetrying() " + downloadFileInfo + " retryTimes: " + retryTimes);
        }

        @Override
        public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
            L.d(TAG, "onFileDownloadStatusPreparing() " + downloadFileInfo);
        }

        // The listener's onDownloadStart is driven by Prepared, not by Preparing.
        @Override
        public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
            L.d(TAG, "onFileDownloadStatusPrepared() " + downloadFileInfo);

            if (mDownloadListener != null) {
                mDownloadListener.onDownloadStart(downloadFileInfo.getFileName());
            }
        }

        @Override
        public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {
            // The percentage is computed before the listener check so it is always logged, even
            // when nobody is listening.
            double progress = getDownloadProgress(downloadFileInfo);
            L.d(TAG, "onFileDownloadStatusDownloading() progress: " + progress + " downloadFileInfo: " + downloadFileInfo);

            if (mDownloadListener != null) {
                String fileName = downloadFileInfo.getFileName();
                // 跳过使用说明书的下载进度回调
                if (fileName != null && fileName.startsWith("使用说明书")) {
                    return;
                }

                mDownloadListener.onDownloadProgress(downloadFileInfo.getFileName(), progress);
            }
        }

        @Override
        public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
            L.d(TAG, "onFileDownloadStatusPaused() " + downloadFileInfo);
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadPause(downloadFileInfo.getFileName());
            }
        }

        @Override
        public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
            // Completion runs a chain of checks; any failing step removes the library record and
            // reports onDownloadFailed instead of onDownloadComplete.
            L.d(TAG, "onFileDownloadStatusCompleted() mDownloadListener: " + mDownloadListener + " downloadFileInfo: " + downloadFileInfo);

            if (downloadFileInfo == null) {
                return;
            }

            String fileName = downloadFileInfo.getFileName();
            // 使用说明书不做后续处理
            if (fileName != null && fileName.startsWith("使用说明书")) {
                return;
            }

            // Matches the finished file back to update data by its file name. Null means no
            // current update entry owns it, so the record is removed and the failure is reported
            // with the not-exist type.
            CheckUpdateOtaUpdateData remoteData = OtaManager.get().getOtaUpdateDataByFileName(downloadFileInfo.getFileName());
            if (null == remoteData) {
                L.w(TAG, "onFileDownloadStatusCompleted() delete fileInfo because file not exist " + downloadFileInfo);
                FileDownloader.delete(downloadFileInfo.getUrl(), true, null);

                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadFailed(downloadFileInfo.getFileName(),
                            OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST, "下载的文件未找到");
                }
                return;
            }


            // The local package path comes from the update data, not from downloadFileInfo, so it
            // matches the path download() passed as the save name.
            File downloadFile = OtaManager.getDownloadPkgFile(remoteData);
            // The listener calls below happen inside this callback, wherever verifyFileMd5
            // delivers its result.
            OtaUtil.verifyFileMd5(downloadFile, remoteData.getPkgMd5(), checkResult -> {
                if (checkResult) {
                    File iconFile = OtaManager.getDownloadIconFile(remoteData);
                    File md5File = OtaManager.getDownloadMd5File(remoteData);
                    // A package counts as complete only when the icon and md5 sidecars written by
                    // download() both exist, the same rule syncDownloadStatus applies when it maps
                    // a finished record.
                    if (!iconFile.exists() || !md5File.exists()) {
                        L.w(TAG, "onFileDownloadStatusCompleted() delete fileInfo because downloadIconFile or downloadMd5 not exist " + downloadFileInfo);
                        FileDownloader.delete(downloadFileInfo.getUrl(), true, null);
                        if (mDownloadListener != null) {
                            mDownloadListener.onDownloadFailed(downloadFileInfo.getFileName(),
                                    OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST, "icon md5 file not exist");
                        }
                        return;
                    }

                    if (mDownloadListener != null) {
                        // Passes the local package file name; download() created the task with
                        // that same name, so it normally equals getFileName().
                        mDownloadListener.onDownloadComplete(downloadFile.getName());
                    }
                    // The complete action runs only after the listener has been notified and only
                    // on the fully verified path.
                    OtaManager.get().executeDownloadCompleteAction(MainApplication.getInstance(), remoteData);
                } else {
                    // 校验失败删除
                    if (downloadFile.delete()) {
                        L.d(TAG, "md5 verify error downloadFile: " + downloadFile);
                    }
                    L.w(TAG, "onFileDownloadStatusCompleted() delete fileInfo because md5 different");
                    FileDownloader.delete(downloadFileInfo.getUrl(), true, null);
                    if (mDownloadListener != null) {
                        // The md5 mismatch reuses TYPE_SAVE_FILE_NOT_EXIST, so the listener can
                        // tell it apart from the other failures only by the message text.
                        mDownloadListener.onDownloadFailed(downloadFileInfo.getFileName(),
                                OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST, "MD5校验错误");
                    }
                }
            });
        }

        @Override
        public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason) {
            L.d(TAG, "onFileDownloadStatusFailed() " + downloadFileInfo + " failReason: " + failReason);

            // All handling, including the record removal for a missing save file, happens only
            // while a listener is set.
            if (mDownloadListener != null) {
                if (FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST.equalsIgnoreCase(failReason.getType())) {
                    L.w(TAG, "onFileDownloadStatusFailed() delete fileInfo because file not exist " + downloadFileInfo);

                    FileDownloader.delete(url, true, null);
                }

                // The file info can be null here, so the URL stands in as the name passed to the
                // listener.
                String fileName = downloadFileInfo != null ? downloadFileInfo.getFileName() : url;
                mDownloadListener.onDownloadFailed(fileName, failReason.getType(), failReason.getMessage());
            }
        }
    };

    /**
     * Takes any number of lists and returns one flat list in input order, with the same objects
     * updated in place. A record is found by the package URL first and then by the local save
     * path. Items without a record keep their existing status.
     */
    @SafeVarargs
    public final List<CheckUpdateOtaUpdateData> syncDownloadStatus(List<CheckUpdateOtaUpdateData>... datas) {
        List<CheckUpdateOtaUpdateData> dataList = new ArrayList<>();
        for (List<CheckUpdateOtaUpdateData> list : datas) {
            for (CheckUpdateOtaUpdateData remoteData : list) {
                // getPkgPath() is the download URL; download() and continueDownload() pass it to
                // the library as the URL too.
                DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(remoteData.getPkgPath());
                L.d(TAG, "syncDownloadStatus() getDownloadFile() fileInfo: " + downloadFileInfo + " remoteData: " + remoteData);
                if (null == downloadFileInfo) {
                    // 通过保存路径去匹配
                    File downloadPkgFile = OtaManager.getDownloadPkgFile(remoteData);
                    String savePath = downloadPkgFile.getAbsolutePath();
                    downloadFileInfo = FileDownloader.getDownloadFileBySavePath(savePath);
                    L.d(TAG, "syncDownloadStatus() getDownloadFileBySavePath() fileInfo: " + downloadFileInfo + " remoteData: " + remoteData + " savePath: " + savePath);
                }

                if (downloadFileInfo != null) {
                    int downloadStatus = downloadFileInfo.getStatus();
                    // Library status 1 becomes 2; 4 becomes 3 with progress; 5 or 8 become 5; 6 or
                    // 7 become 4 with progress; anything else leaves the item as it came in. For
                    // example, status 6 with 30 of 120 bytes becomes status 4 with progress 25.0.
                    switch (downloadStatus) {
                        case 1:
                            remoteData.setStatus(2);
                            break;
                        case 4:
                            remoteData.setStatus(3);
                            remoteData.setProgress(getDownloadProgress(downloadFileInfo));
                            break;
                        case 5:
                        case 8:
                            remoteData.setStatus(5);
                            break;
                        case 6:
                        case 7:
                            remoteData.setStatus(4);
                            remoteData.setProgress(getDownloadProgress(downloadFileInfo));
                            break;
                        default:
                            break;
                    }

                    // 针对文件被删除的情况，进行特殊处理
                    if (remoteData.getStatus() == 4
                            || remoteData.getStatus() == 3) {
                        String tempFilePath = downloadFileInfo.getTempFilePath();
                        if (!TextUtils.isEmpty(tempFilePath)) {
                            File file = new File(tempFilePath);
                            if (!file.exists()) {
                                remoteData.setStatus(1);
                                L.w(TAG, "syncDownloadStatus() delete fileInfo because tempFile not exist " + downloadFileInfo);
                                FileDownloader.delete(downloadFileInfo.getUrl(), true, null);
                            }
                        }
                    } else if (remoteData.getStatus() == 5) {
                        File downloadPkgFile = OtaManager.getDownloadPkgFile(remoteData);
                        if (!downloadPkgFile.exists()) {
                            remoteData.setStatus(1);

                            L.w(TAG, "syncDownloadStatus() delete fileInfo because downloadPkgFile not exist " + downloadFileInfo);
                            FileDownloader.delete(downloadFileInfo.getUrl(), true, null);
                        } else {
                            File downloadMd5File = OtaManager.getDownloadMd5File(remoteData);
                            if (!downloadMd5File.exists()) {
                                remoteData.setStatus(1);

                                L.w(TAG, "syncDownloadStatus() delete fileInfo because downloadMd5File not exist " + downloadFileInfo);
                                FileDownloader.delete(downloadFileInfo.getUrl(), true, null);
                            } else {
                                // 判断md5是否不相等
                                String md5 = OtaUtil.readMd5(downloadMd5File);
                                // TextUtils.equals is case-sensitive, so a sidecar that differs
                                // from the remote value only in letter case counts as different
                                // here.
                                if (!TextUtils.equals(md5, remoteData.getPkgMd5())) {
                                    remoteData.setStatus(1);

                                    L.w(TAG, "syncDownloadStatus() delete fileInfo because downloadMd5 not equals !");
                                    FileDownloader.delete(downloadFileInfo.getUrl(), true, null);
                                } else {
                                    // 判断icon是否存在
                                    File iconFile = OtaManager.getDownloadIconFile(remoteData);
                                    if (!iconFile.exists()) {
                                        remoteData.setStatus(1);

                                        L.w(TAG, "syncDownloadStatus() delete fileInfo because downloadIconFile not exist " + downloadFileInfo);
                                        FileDownloader.delete(downloadFileInfo.getUrl(), true, null);
                                    }
                                }
                            }
                        }
                    }
                }

                // Every input item is returned whether or not a library record was found.
                dataList.add(remoteData);
            }
        }
        return dataList;
    }

    /**
     * Looks the task up by save path only. If no record exists, nothing is paused and the given
     * listener is never called.
     */
    public void pause(CheckUpdateOtaUpdateData data, OnStopFileDownloadTaskListener listener) {
        L.d(TAG, "pause() data: " + data);

        File downloadFile = OtaManager.getDownloadPkgFile(data);
        DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFileBySavePath(downloadFile.getAbsolutePath());
        if (downloadFileInfo != null) {
            FileDownloader.pause(downloadFileInfo.getUrl(), listener);
        }
    }

    /**
     * The public entry always goes through the network check and the mobile-data dialog.
     */
    public void continueDownload(CheckUpdateOtaUpdateData data) {
        continueDownload(data, true);
    }

    /**
     * Resumes by URL plus save path. When isCheckDialog is true, the runnable may run later from a
     * dialog button, or not at all if the user cancels or there is no network.
     */
    private synchronized void continueDownload(CheckUpdateOtaUpdateData data, boolean isCheckDialog) {
        Runnable runnable = () -> {
            File file = OtaManager.getDownloadPkgFile(data);
            FileDownloader.start(data.getPkgPath(), file.getAbsolutePath());
        };

        if (isCheckDialog) {
            verifyShowMobileDialog(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 验证写md5文件
     */
    private synchronized void verifyWriteMd5(CheckUpdateOtaUpdateData data) {
        // Leaves the sidecar alone when it already holds the remote md5, ignoring letter case;
        // otherwise it overwrites it. syncDownloadStatus later compares this file's content.
        String remoteMd5 = data.getPkgMd5();
        File downloadMd5File = OtaManager.getDownloadMd5File(data);

        String localMd5 = OtaUtil.readMd5(downloadMd5File);
        // An empty read always leads to a write, so a missing sidecar is created here.
        if (localMd5.length() > 0 && localMd5.equalsIgnoreCase(remoteMd5)) {
            L.d(TAG, "verifyWriteMd5() md5 file exist");
        } else {
            OtaUtil.writeMd5(downloadMd5File, remoteMd5);
        }
    }

    /**
     * 验证并下载icon
     */
    private synchronized void verifyDownloadIcon(CheckUpdateOtaUpdateData data) {
        // Fetches the icon only when it is not already on disk. All exceptions are logged and
        // swallowed, so the package download continues even if the icon fails; the completion
        // check then reports the missing icon as a failure.
        try {
            File downloadIconFile = OtaManager.getDownloadIconFile(data);
            if (downloadIconFile.exists()) {
                L.d(TAG, "verifyDownloadIcon() icon file exist");
                return;
            }

            long start = System.currentTimeMillis();
            URL url = new URL(data.getIcon());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();
            // Any code other than 200, for example 404, returns without creating the icon file.
            if (responseCode != 200) {
                // 下载图标响应错误
                return;
            }
            // 获取输入流
            InputStream is = connection.getInputStream();
            try (OutputStream output = new FileOutputStream(downloadIconFile)) {
                // Copies in 2048-byte chunks and writes exactly the count each read returned.
                byte[] buffer = new byte[2048];
                int line;
                while ((line = is.read(buffer)) != -1) {
                    output.write(buffer, 0, line);
                }
                output.flush();
                is.close();
            } catch (Exception e) {
                L.e(TAG, e);
            }

            // The logged cost covers the request plus the copy, from just after the exists check.
            L.d(TAG, "verifyDownloadIcon() url: " + url + " downloadIconFile: " + downloadIconFile.getAbsolutePath() + " cost: " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Shows the mobile-data dialog at most once for the whole batch, then handles each item with
     * isCheckDialog false. Items with no library record start fresh through download(). Items
     * whose library status is not 1, 4 or 5 are resumed; those three are only logged.
     */
    public void downloadAll(List<CheckUpdateOtaUpdateData> remoteOtaUpdateDataList) {
        verifyShowMobileDialog(() -> {
            for (CheckUpdateOtaUpdateData data : remoteOtaUpdateDataList) {
                // Uses the same URL-then-save-path lookup as syncDownloadStatus, so both agree on
                // which items already have a record.
                DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(data.getPkgPath());
                if (downloadFileInfo == null) {
                    File downloadPkgFile = OtaManager.getDownloadPkgFile(data);
                    downloadFileInfo = FileDownloader.getDownloadFileBySavePath(downloadPkgFile.getAbsolutePath());
                }

                if (downloadFileInfo == null) {
                    // 未开始
                    download(data, false);
                } else {
                    int status = downloadFileInfo.getStatus();
                    if (status != 1
                            && status != 4
                            && status != 5) {
                        // 继续下载
                        continueDownload(data, false);
                    } else {
                        L.d(TAG, "downloadAllFile() info: " + downloadFileInfo);
                    }
                }
            }
        });
    }

    /**
     * The public entry asks about mobile data before any network work.
     */
    public void download(CheckUpdateOtaUpdateData data) {
        download(data, true);
    }

    /**
     * The existing package file is checked first. On a match, completion is reported at once, with
     * no network check, no new download and no executeDownloadCompleteAction call. Otherwise the
     * stale file is removed and the gated worker task is started.
     */
    private void download(CheckUpdateOtaUpdateData data, boolean isCheckDialog) {
        L.d(TAG, "download() downloadListener: " + mDownloadListener + " data: " + data + " verifyMobileDialog: " + isCheckDialog);

        String pkgPath = data.getPkgPath();
        String pkgMd5 = data.getPkgMd5();

        File otaDir = OtaManager.getOtaDir();
        File downloadPkgFile = OtaManager.getDownloadPkgFile(data);

        // 校验已有文件的md5
        OtaUtil.verifyFileMd5(downloadPkgFile, pkgMd5, checkResult -> {
            if (checkResult) {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadComplete(downloadPkgFile.getName());
                }
            } else {
                // Deleting a package that failed the md5 check means a fresh task does not build
                // on bad bytes under the same name.
                if (downloadPkgFile.exists()) {
                    if (downloadPkgFile.delete()) {
                        L.d(TAG, "downloadFile delete existFile " + downloadPkgFile.getAbsolutePath());
                    }
                }

                // The dialog gate decides whether the task runs at all. The blocking md5 write,
                // icon HTTP request and detection then run on a worker thread from
                // CBThreadPoolExecutor, not on the caller's thread.
                Runnable runnable = () -> CBThreadPoolExecutor.runOnSubThread(() -> {
                    // md5验证通过不用再写了
                    verifyWriteMd5(data);
                    // 验证并下载icon
                    verifyDownloadIcon(data);

                    // 先检测有没有正在下载中
                    FileDownloader.detect(pkgPath, new OnDetectBigUrlFileListener() {
                        @Override
                        public void onDetectNewDownloadFile(String url, String saveDirPath, String fileName, long downloadFileSize) {
                            L.d(TAG, "onDetectNewDownloadFile() url: " + url);
                            // 新下载,开始下载
                            DownloadConfiguration configuration = new DownloadConfiguration.Builder()
                                    // 配置重试次数为0,禁止重试,首次下载失败直接反馈
                                    .configRetryDownloadTimes(0)
                                    .build();
                            // New tasks are saved in the OTA directory under the package file's
                            // own name, with retries set to zero, so a first failure goes straight
                            // to onFileDownloadStatusFailed.
                            FileDownloader.createAndStart(url, otaDir.getAbsolutePath(), downloadPkgFile.getName(), configuration);
                        }

                        @Override
                        public void onDetectUrlFileExist(String url) {
                            L.d(TAG, "onDetectUrlFileExist() url: " + url);
                            // 已经下载过（无论是否下载成功）,再次添加则继续上次的状态下载
                            continueDownload(data);
                        }

                        @Override
                        public void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason) {
                            // Detection failures are only logged; the listener gets no failure
                            // callback.
                            L.d(TAG, "onDetectUrlFileFailed() url: " + url + " failReason: " + failReason);
                        }
                    });
                });

                if (isCheckDialog) {
                    verifyShowMobileDialog(runnable);
                } else {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Runs the action at once on a non-mobile network, when the preference is off, or when no
     * listener is set. With no network it only shows a toast, and only if a listener exists, and
     * the action is dropped. Otherwise the action waits for the user's choice in a non-cancelable
     * dialog.
     */
    private void verifyShowMobileDialog(Runnable runnable) {
        if (!NetUtils.isOpenNetWork(MainApplication.getInstance())) {
            L.d(TAG, " checkNetwork return");
            if (mDownloadListener != null) {
                if (mDownloadListener.instanceofLayer()) {
                    MToast.show(R.string.stander_network_avoid);
                } else {
                    CToast.show(R.string.stander_network_avoid);
                }
            }
            return;
        }

        // 检查网络是否为移动网络，如果是显示提示是否继续更新
        if (!NetUtils.isMobileNetwork(MainApplication.getInstance())) {
            L.w(TAG, "verifyShowMobileDialog() not mobileNetwork");
            runnable.run();
            return;
        }

        // Defaults to true, so the prompt appears until the user has opted out.
        boolean showMobileDialog = SpUtil.getBoolean(MainApplication.getInstance(), KEY_SHOW_MOBILE_DIALOG, true);
        if (!showMobileDialog) {
            L.w(TAG, "verifyShowMobileDialog() not needShow");
            runnable.run();
            return;
        }

        // 显示移动网络提示
        if (mDownloadListener == null) {
            L.e(TAG, "verifyShowMobileDialog() mDownloadListener is null");
            runnable.run();
            return;
        }

        // Three dialog choices: when isMotoOrEasyRide is false, a MirrorCheckedDialog from
        // createDialog for a layer or createPhoneDialog otherwise. When it is true, a
        // StandardCheckedDialog from VirtualDialogFactory unless a layer is used, in which case
        // createDialog again.
        if (!Config.isMotoOrEasyRide()) {
            MirrorCheckedDialog dialog = null;
            if (mDownloadListener.instanceofLayer()) {
                dialog = DialogFactory.createDialog(MirrorCheckedDialog.class);
            } else {
                dialog = DialogFactory.createPhoneDialog(MirrorCheckedDialog.class);
            }
            // If the factory returns null, no dialog appears, the action never runs and the
            // listener is not told.
            if (dialog != null) {
                // Both cancel paths are off, so the two buttons are the only way out and exactly
                // one of them decides the outcome.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(R.string.ota_mobile_dialog_title);
                dialog.setContent(R.string.ota_mobile_dialog_content);
                dialog.setEnterText(R.string.ota_status_continue);
                dialog.setCancelText(R.string.easy_conn_dialog_cancel);
                dialog.setActionListener(new MirrorCheckedDialog.OnActionListener() {
                    @Override
                    public void onEnterClick(boolean isChecked) {
                        // The opt-out is saved only when Continue is pressed with the box ticked;
                        // a ticked box on Cancel is not saved.
                        if (isChecked) {
                            SpUtil.put(MainApplication.getInstance(), KEY_SHOW_MOBILE_DIALOG, false);
                        }

                        runnable.run();
                    }

                    @Override
                    public void onCancelClick(boolean isChecked) {
                        // Cancel only reports onDownloadCancel; the action is discarded.
                        if (mDownloadListener != null) {
                            mDownloadListener.onDownloadCancel();
                        }
                    }
                });
                dialog.show();
            }

        } else { // 摩托车或悦行
            // A non-layer listener gets the virtual StandardCheckedDialog; its buttons behave the
            // same as the mirror dialog's above.
            if (!mDownloadListener.instanceofLayer()) {
                StandardCheckedDialog dialog = VirtualDialogFactory.create(StandardCheckedDialog.class);
                if (dialog != null) {
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setTitle(R.string.ota_mobile_dialog_title);
                    dialog.setContent(R.string.ota_mobile_dialog_content);
                    dialog.setEnterText(R.string.ota_status_continue);
                    dialog.setCancelText(R.string.easy_conn_dialog_cancel);
                    dialog.setActionListener(new StandardCheckedDialog.OnActionListener() {
                        @Override
                        public void onEnterClick(boolean isChecked) {
                            // Same opt-out rule as the mirror dialog: saved only on Continue with
                            // the box ticked.
                            if (isChecked) {
                                SpUtil.put(MainApplication.getInstance(), KEY_SHOW_MOBILE_DIALOG, false);
                            }
                            runnable.run();
                        }

                        @Override
                        public void onCancelClick(boolean isChecked) {
                            if (mDownloadListener != null) {
                                mDownloadListener.onDownloadCancel();
                            }
                        }
                    });
                    dialog.show();
                }
            } else {
                // The layer case on this configuration uses the same mirror dialog and button
                // handling as the first branch.
                MirrorCheckedDialog dialog = DialogFactory.createDialog(MirrorCheckedDialog.class);
                if (dialog != null) {
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setTitle(R.string.ota_mobile_dialog_title);
                    dialog.setContent(R.string.ota_mobile_dialog_content);
                    dialog.setEnterText(R.string.ota_status_continue);
                    dialog.setCancelText(R.string.easy_conn_dialog_cancel);
                    dialog.setActionListener(new MirrorCheckedDialog.OnActionListener() {
                        @Override
                        public void onEnterClick(boolean isChecked) {
                            if (isChecked) {
                                SpUtil.put(MainApplication.getInstance(), KEY_SHOW_MOBILE_DIALOG, false);
                            }
                            runnable.run();
                        }

                        @Override
                        public void onCancelClick(boolean isChecked) {
                            if (mDownloadListener != null) {
                                mDownloadListener.onDownloadCancel();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * Returns a percentage from 0 to 100 as a double; for example, 30 of 120 bytes gives 30 ×
     * 100.0 / 120 = 25.0. Because the division is done in double, a file size of 0 gives NaN or
     * Infinity instead of throwing.
     */
    private static double getDownloadProgress(DownloadFileInfo downloadFileInfo) {
        long fileSizeLong = downloadFileInfo.getFileSizeLong();
        long downloadedSizeLong = downloadFileInfo.getDownloadedSizeLong();
        return downloadedSizeLong * 100.0 / fileSizeLong;
    }
}
