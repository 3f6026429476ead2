package net.fennora.sytaren.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Downloads the new APK of a self-update (UpdateApk.startDownloadService): every intent it gets,
 * bound or started (extras URL, FILE_SUM, NEWVERSIONCODE, SILENCE_DOWNLOAD), starts DownLoadApk,
 * which checks and installs the file when it is complete.
 */
public class UpdateApkService extends Service {
    private final DownLoadApk downLoadApk = new DownLoadApk();

    private final UpdateApkStatus.Stub binder = new UpdateApkStatus.Stub() {
        @Override
        public boolean isAPKDownloading() {
            return downLoadApk.getDownloadState();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Binding with an intent also starts a download, just as a start command does.
            downLoadApk.downloadNewApk(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            downLoadApk.downloadNewApk(intent);
        }
        // If the process is killed, the system does not restart the service with this intent.
        return START_NOT_STICKY;
    }
}
