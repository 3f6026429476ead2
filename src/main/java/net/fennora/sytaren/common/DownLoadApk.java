/*
 * Downloads either a full update APK or a patch file into the download directory, then checks its
 * MD5 against the value sent with the request. downloadNewApk reads the intent extras and posts a
 * start message to DownloadAPKHandler, which spawns DownloadNewApkThread. The thread streams the
 * file and reports start, progress and failure back through the same handler. At 100 % the handler
 * clears the progress notification, installs the APK or hands the patch to CrashReport, and resets
 * the static downloading flag, which allows only one download at a time across all instances.
 */
package net.fennora.sytaren.common;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import cn.trinea.android.common.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.CrashReport;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.PendingIntentUtil;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class DownLoadApk {
    /**
     * Progress message: arg1 is the percentage, arg2 the total bytes and obj the file name; 100
     * triggers completion handling.
     */
    public static final int UPDATE_START = 1106;
    private static final int DOWNLOAD_FAILED = 1107;
    private static final int DOWNLOAD_START = 1109;
    private static final int DOWNLOAD_PATCHSTART = 1200;
    private static final String TAG = "DownLoadApk";

    /**
     * Static, so it is shared by every instance. It is set when the thread starts and cleared
     * after completion handling or failure, and while set it blocks any new download.
     */
    private static boolean downloading;
    private Context context;
    private DownloadAPKHandler handler;
    /**
     * Expected hash taken from the "FILE_SUM" extra and compared with the hash of the finished
     * file.
     */
    private String serverMd5 = "";
    private boolean silentDownload = false; // 静默更新
    /**
     * Selects the patch file name and suppresses the start toast.
     */
    private boolean isPatch = false; // 补天补丁
    /**
     * Assigned only by showDownloadNotification, so it stays null in silent mode and
     * clearNotification then does nothing.
     */
    private NotificationManager notificationManager;

    DownLoadApk() {
        this.context = MainApplication.getInstance();
    }

    static void showDownloadNotification(DownLoadApk t, int progress, int total) { // 更新notification，进度在progress内容中。
        // Rebuilds the whole notification for each progress message and posts it under id 1,
        // replacing the previous one; silent downloads show nothing.
        if (!t.silentDownload) {
            t.notificationManager = (NotificationManager) t.context.getSystemService(Context.NOTIFICATION_SERVICE);
            RemoteViews contentView = new RemoteViews(t.context.getPackageName(),
                    R.layout.update_download_notification);
            contentView.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
            contentView.setTextViewText(R.id.tv_app_name, t.context.getString(R.string.app_name));
            contentView.setProgressBar(R.id.pb, 100, progress, false);
            String progressStr = t.context.getString(R.string.update_download_progress);
            contentView.setTextViewText(R.id.tv_progress, progressStr + "  " + progress + "%");
            // E.g. 3,500,000 bytes gives 3.3378…, cut to one digit after the dot as "3.3M";
            // 5,242,880 gives "5.0M".
            float totalM = total / 1048576f;
            String totalStr = (String.valueOf(totalM)).substring(0, String.valueOf(totalM).lastIndexOf(".") + 2) + "M";
            contentView.setTextViewText(R.id.tv_total, totalStr);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(t.context);
            // API 26+ needs a channel; it is registered with the build flavor as id and low
            // importance, matching the id set on the builder below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = Config.getBuildFlavor();
                CharSequence name = channelId;
                String description = channelId;
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                if (t.notificationManager != null) {
                    t.notificationManager.createNotificationChannel(mChannel);
                }
            }

            // Ongoing, so the user cannot swipe it away during the download; it is removed by
            // clearNotification.
            builder.setContent(contentView).setTicker("").setWhen(0).setPriority(Notification.PRIORITY_DEFAULT)
                    .setOngoing(true).setDefaults(Notification.DEFAULT_LIGHTS).setChannelId(Config.getBuildFlavor())
                    .setSmallIcon(R.mipmap.icon);
            // Tapping the notification starts the activity for the home action in a new task.
            Intent intent = new Intent();
            intent.setAction("net.fennora.sytaren.action.home");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Notification updateNotification = builder.build();
            updateNotification.contentIntent = PendingIntentUtil.getActivity(t.context, 0, intent);
            if (t.notificationManager != null) {
                t.notificationManager.notify(1, updateNotification);
            }
        }
    }

    static void installApk(DownLoadApk t) {
        // Hashes update.apk; a mismatch deletes the file and reports it. On a match in silent mode
        // nothing more happens and the file stays in place.
        File file = new File(FileStorageManager.getDownloadDir(), "update.apk");
        String md5 = MD5Utils.getFileMD5(file);
        L.d(TAG, "server MD5:" + t.serverMd5 + "localMD5:" + md5);
        if (md5.equals(t.serverMd5)) {
            if (!t.silentDownload) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Without install permission, this opens the unknown-sources settings for this
                    // package and returns without installing, so the download must be triggered
                    // again after permission is granted.
                    if (t.context.getPackageManager().canRequestPackageInstalls()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(FileProvider.getUriForFile(t.context, t.context.getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        t.context.startActivity(intent);
                    } else {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + t.context.getPackageName()));
                        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        t.context.startActivity(settings);
                    }
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data;
                // From API 24 the file must be shared through a FileProvider content URI with a
                // read grant; older versions use a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 7.0以上安装代码为：
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    data = FileProvider.getUriForFile(t.context, t.context.getPackageName() + ".fileprovider", file);
                } else {// 7.0以下安装代码为：
                    data = Uri.fromFile(file);
                }
                intent.setDataAndType(data, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                t.context.startActivity(intent);
            }
        } else {
            FileUtils.deleteFile(file.getAbsolutePath());
            L.e(TAG, "local md5:" + md5 + " server md5:" + t.serverMd5);
            CrashReport.postCatchedException(new Exception("local md5:" + md5 + " server md5:" + t.serverMd5));
        }
    }

    /**
     * 校验补丁 MD5，一致则交由 CrashReport 加载补丁，并上报结果
     */
    static void onPatchDownloaded(DownLoadApk t) {
        // Same name the thread writes for patch downloads.
        File file = new File(FileStorageManager.getDownloadDir(), "patch_signed_7zip.apk");
        String md5 = MD5Utils.getFileMD5(file);
        L.d(TAG, "patchTinker server MD5:" + t.serverMd5 + "localMD5:" + md5);

        NewMotion type;
        Motion name;
        // Only a matching file is loaded, but both outcomes report an event.
        if (md5.equals(t.serverMd5)) {
            CrashReport.onReceiveUpgradePatch(t.context, file.getAbsolutePath());
            type = NewMotion.GLOBAL_STATUS;
            name = Motion.TINKER_UPGRADEPATCH;
        } else {
            file.delete();
            L.e(TAG, "patchTinker local md5:" + md5 + " server md5:" + t.serverMd5);
            CrashReport.postCatchedException(new Exception("patchTinker local md5:" + md5 + " server md5:" + t.serverMd5));
            type = NewMotion.GLOBAL_STATUS;
            name = Motion.TINKER_MD5_NOT_MATCH;
        }
        MobclickAgent.onAction(type, name.toString());
    }

    static void resetDownloadState(DownLoadApk t) {
        // silentDownload is reset as well, so the next download shows notifications unless its
        // intent asks for silence.
        downloading = false;
        t.silentDownload = false;
    }

    /**
     * 启动下载线程
     */
    static void startDownloadThread(DownLoadApk t, String url, String fileName) {
        // Set before the thread starts, so calls to downloadNewApk from now on are rejected.
        downloading = true;
        DownloadNewApkThread downThread;
        downThread = t.new DownloadNewApkThread("downFile", url, fileName);
        downThread.setPriority(Thread.NORM_PRIORITY);
        downThread.setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
        downThread.start();
    }

    /**
     * 清除通知栏
     */
    protected void clearNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
    }

    /**
     * Reads the FILE_SUM, isPATCH, SILENCE_DOWNLOAD and URL extras. The call is rejected when a
     * download runs, the URL is empty, or a start message is still queued; the last check covers
     * the gap before the handler sets downloading.
     */
    public void downloadNewApk(Intent intent) {
        if (handler == null) handler = new DownloadAPKHandler(DownLoadApk.this);
        serverMd5 = intent.getStringExtra("FILE_SUM");
        isPatch = intent.getBooleanExtra("isPATCH", false);
        silentDownload = intent.getBooleanExtra("SILENCE_DOWNLOAD", false);

        String url = intent.getStringExtra("URL");
        if (downloading || TextUtils.isEmpty(url) || handler.hasMessages(DownLoadApk.DOWNLOAD_PATCHSTART)) {
            return;
        }

        Message message = handler.obtainMessage();
        message.obj = url;
        // 1 selects the patch file name, 0 the full APK.
        message.arg1 = isPatch ? 1 : 0;
        message.what = DownLoadApk.DOWNLOAD_PATCHSTART;
        handler.sendMessage(message);
    }

    protected boolean getDownloadState() {
        return downloading;
    }

    // 用于下载的线程
    private class DownloadNewApkThread extends Thread {

        private String url;
        private String fileName;
        /**
         * Zero, so when the length is known the first chunk reports progress immediately.
         */
        private long lastUpdateTime = 0;

        DownloadNewApkThread(String name, String url, String fileName) {
            super(name);
            this.url = url;
            this.fileName = fileName;
            setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
        }

        // 网络文件
        @Override
        public void run() {
            try {
                URL myFileUrl = new URL(url);
                HttpURLConnection conn;
                conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                // -1 when the server sends no length; progress is then reported only after the
                // loop.
                int length = conn.getContentLength();
                InputStream inputStream = conn.getInputStream();
                FileOutputStream fos = null;
                if (inputStream != null) {
                    File myTempFile = new File(FileStorageManager.getDownloadDir(), fileName);
                    fos = new FileOutputStream(myTempFile);
                    Message message = handler.obtainMessage();
                    message.what = DOWNLOAD_START;
                    handler.sendMessage(message);
                    byte[] buffer = new byte[8192];
                    int len;
                    long count = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        count += len;
                        long nowTime = System.currentTimeMillis();
                        // With a known length, progress is reported at most every 1.5 s, and
                        // always when count reaches length. E.g. length 10,000,000 and count
                        // 2,500,000 give arg1 25; count is long, so 100 * count cannot overflow.
                        if ((length > 0 && nowTime - lastUpdateTime > 1500) || length == count) {
                            Message message2 = handler.obtainMessage();
                            message2.arg1 = (int) (100 * count / length);
                            message2.arg2 = length;
                            message2.what = DownLoadApk.UPDATE_START;
                            message2.obj = fileName;
                            handler.sendMessage(message2);
                            lastUpdateTime = nowTime;
                        }
                    }
                    // With an unknown length, one 100 % message is sent with the byte count as
                    // total, which starts completion handling.
                    if (length <= 0) {
                        Message message2 = handler.obtainMessage();
                        message2.arg1 = 100;
                        message2.arg2 = (int) count;
                        message2.what = DownLoadApk.UPDATE_START;
                        message2.obj = fileName;
                        handler.sendMessage(message2);
                    }
                }
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (Throwable e) {
                // Any error, including a malformed URL, posts a failure message carrying the file
                // name so the handler deletes the partial file; the error is also reported.
                L.e(TAG, e);
                Message message1 = handler.obtainMessage();
                message1.what = DownLoadApk.DOWNLOAD_FAILED;
                message1.obj = fileName;
                handler.sendMessage(message1);
                CrashReport.postCatchedException(e);
            }
        }
    }

    // 处理下载进度与状态的 Handler
    static class DownloadAPKHandler extends WeakReferenceHandler<DownLoadApk> {
        public DownloadAPKHandler(DownLoadApk reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the DownLoadApk instance has been collected.
            DownLoadApk t = mWeakReferenceInstance.get();
            if (t == null) return;
            switch (msg.what) {
                case UPDATE_START: // 下载进度
                    int progress = msg.arg1;
                    int length = msg.arg2;
                    L.v(TAG, "DownlaodStart() length:" + length + ",progress:" + progress);
                    showDownloadNotification(t, progress, length);
                    // Only 100 % ends the download; the file name then picks the install or patch
                    // path.
                    if (progress == 100) {
                        t.clearNotification();
                        String fileName = msg.obj == null ? "" : msg.obj.toString();
                        // The test is "update.apk".endsWith(fileName), so the install path is
                        // taken for "update.apk" and for the empty name made from a null obj;
                        // "patch_signed_7zip.apk" goes to onPatchDownloaded.
                        if ("update.apk".endsWith(fileName)) {
                            installApk(t);

                        } else {
                            onPatchDownloaded(t);
                        }
                        resetDownloadState(t);
                    }
                    break;
                case DOWNLOAD_FAILED: // 下载失败
                    t.clearNotification();
                    // This toast is shown even for silent downloads.
                    CToast.show(R.string.update_faiure);
                    String fileName = (String) msg.obj;
                    FileUtils.deleteFile(new File(FileStorageManager.getDownloadDir(), fileName).getAbsolutePath());
                    resetDownloadState(t);
                    break;
                case DOWNLOAD_START:
                    // Toast only for non-silent full-APK downloads.
                    if (!t.silentDownload) if (!t.isPatch)
                        CToast.show(R.string.update_start_download);
                    break;
                case DOWNLOAD_PATCHSTART:
                    // The thread is started here, on the handler's thread; the file name is chosen
                    // by arg1.
                    String url = (String) msg.obj;
                    if (msg.arg1 == 1)
                        DownLoadApk.startDownloadThread(t, url, "patch_signed_7zip.apk");
                    else
                        DownLoadApk.startDownloadThread(t, url, "update.apk");
                    break;
            }
            super.handleMessage(msg); // 处理消息
        }
    }
}
