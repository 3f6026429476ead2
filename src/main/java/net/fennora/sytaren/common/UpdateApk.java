/*
 * Decides from a server update response whether to offer an update download, offer installing an
 * already downloaded APK, or do nothing, and also stores server client settings in preferences.
 * checkUpdateContext parses the response and calls doUpdateApk, which compares the installed
 * version, the downloaded APK's version and the server version, and then posts a message code to
 * updateHandler. The handler shows the update dialog. The dialog's update button either posts
 * INSTALL_LOCAL_APK, which leads to installUpdate checking the MD5 and signature before launching
 * the installer, or calls startDownloadService. The static updateStatus binder is shared by all
 * instances: it is set once the download service binds, and isDownloading reads it.
 */
package net.fennora.sytaren.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import cn.trinea.android.common.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CrashReport;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorNewVersionUpdateDialog;
import net.fennora.sytaren.common.httpapi.response.CheckUpdateResponse;
import net.fennora.sytaren.common.httpapi.response.ClientSettings;
import net.fennora.sytaren.common.httpapi.response.ClientVersion;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WeakReferenceHandler;

/**
 * 版本更新
 */

public class UpdateApk {
    /**
     * Used for package lookups, preferences and the download service intent.
     */
    private Context context;
    /**
     * Binder of the download service, shared across instances. It stays null until the first
     * bind's onServiceConnected runs, and startDownloadService binds while it is null and calls
     * startService afterwards.
     */
    static UpdateApkStatus updateStatus;
    /**
     * Server version code stored by the latest doUpdateApk. It is compared with the installed and
     * downloaded codes and sent to the service as NEWVERSIONCODE.
     */
    private int versionCode = 0;
    private String versionName = "";
    /**
     * Download URL from the latest doUpdateApk, used when the user taps update in the dialog.
     */
    String fileUrl = "";
    private String changeLog = "";
    // 声明是否是强制更新
    private boolean forced = false;
    /**
     * Expected MD5 from the server. installUpdate compares it with the local file's digest, and it
     * is also sent to the service as FILE_SUM.
     */
    private String fileSum = "";
    // 无更新
    public static final int VERSION_NORMAL = 0;
    // 有更新
    public static final int VERSION_UPDATE = 1;
    // 已更新
    public static final int VERSION_FINISH = 2;
    public static final String PATCH_SAVENAME = "patch_signed_7zip.apk";
    /**
     * Name of the single downloaded APK in the download directory; installUpdate,
     * getDownloadAPKVersion and doUpdateApk all read or delete this same file.
     */
    public static final String UPDATE_SAVENAME = "update.apk";
    // 通知更新
    public static final int UPDATE_REMIND = 1105;
    /**
     * Posted when a downloaded APK is at least as new as the server version, so the dialog offers
     * install instead of download.
     */
    public static final int UPDATE_REMIND_LOCAL = 1111;
    public static final int UPDATE_START = 1106;
    // 第一次运行
    public static final int FIRST_START = 1107;
    // 无新版本
    public static final int UPDATE_REMIND_NONEWVERSION = 1108;
    /**
     * Posted by the dialog's update button so that installUpdate runs inside handleMessage.
     */
    public static final int INSTALL_LOCAL_APK = 1112;
    public static final String SHEF_AUTO_DOWNLOAD_WIFI_KEY = "auto_down_wifi";

    /**
     * doUpdateApk reports its decision only through this handler, so the dialogs and installs run
     * from handleMessage.
     */
    Handler updateHandler = new UpdateApkHandler(this);

    /**
     * Each case that needs the UpdateApk checks the referenced instance for null, so a message
     * arriving after the instance is gone does nothing; the no-new-version toast needs no
     * instance.
     */
    static class UpdateApkHandler extends WeakReferenceHandler<UpdateApk> {

        public UpdateApkHandler(UpdateApk reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateApk updateApk = mWeakReferenceInstance.get();
            switch (msg.what) {
                case UPDATE_REMIND:
                    if (updateApk != null) {
                        showUpdateDialog(updateApk,false,false);
                    }
                    break;
                // 强制更新
                case 1104:
                    if (updateApk != null) {
                        showUpdateDialog(updateApk,false,true);
                    }
                    break;
                case UPDATE_REMIND_NONEWVERSION:
                    CToast.show(R.string.toast_ver_content);
                    break;
                case UPDATE_REMIND_LOCAL:
                    if (updateApk != null) {
                        showUpdateDialog(updateApk,true,false);
                    }
                    break;
                case INSTALL_LOCAL_APK:
                    if (updateApk != null) {
                        // Uses the fileSum from the most recent doUpdateApk as the expected MD5.
                        installUpdate(updateApk.context, updateApk.fileSum);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public UpdateApk(Context context) {
        this.context = context;
    }

    public static String getVerName(Context context) {
        String verName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.e("UpdateApk", e, "getVerName " + e.getMessage());
        }
        return verName;
    }

    //解析检测更新信息
    public boolean checkUpdateContext(CheckUpdateResponse response, boolean needUpdateVersion) {
        // Handles only one part per call: client_version if present, otherwise client_settings.
        // The method returns doUpdateApk's result only when needUpdateVersion is true; saving the
        // version info or the settings returns false.
        if (response != null) {
            if (response.getClient_version() != null) {
                ClientVersion clientVersion = response.getClient_version();
                int newVerCode =clientVersion.getVersion_code();
                String newVerName = clientVersion.getVersion_name();
                String downloadUrl = clientVersion.getFile_url();
                String changeLog = clientVersion.getChange_log();
                // Forced is turned into a string so that doUpdateApk can match "1" or "0". In the
                // save branch it is parsed back, and since setForced comes last, a non-numeric
                // value is logged while the other fields are still saved.
                String forceUpdateStr = clientVersion.getForced() + "";
                String fileSum = clientVersion.getFile_sum();

                if (needUpdateVersion) {
                    return doUpdateApk(updateHandler, newVerCode, newVerName, downloadUrl,
                            changeLog, forceUpdateStr, fileSum);
                } else {
                    ClientVersion version = new ClientVersion();
                    try {
                        version.setChange_log(changeLog);
                        version.setVersion_code(newVerCode);
                        version.setVersion_name(newVerName);
                        version.setFile_url(downloadUrl);
                        version.setFile_sum(fileSum);
                        version.setForced(Integer.parseInt(forceUpdateStr));
                    } catch (NumberFormatException e) {
                        L.e("UpdateApk",e);
                    }
                    // Saved under a fixed key, so each save replaces the previous version info.
                    SpUtil.saveObject(context, "update_version_info", version);
                }
            } else if (response.getClient_settings() != null) {
                ArrayList<ClientSettings.ClientSettingsItem> constants = response.getClient_settings().getConstants();
                if (constants != null && constants.size() > 0) {
                    for (ClientSettings.ClientSettingsItem clientSettingsItem : constants) {
                        // Each item's key is the prefix plus its name, so two items with the same
                        // name map to the same key.
                        SpUtil.put(context, "client_settings_constants_" + clientSettingsItem.getName(), clientSettingsItem.getValue());
                    }
                }
                ArrayList<ClientSettings.ClientSettingsItem> switchSetings = response.getClient_settings().getSwitch();
                if (switchSetings != null && switchSetings.size() > 0) {
                    for (ClientSettings.ClientSettingsItem clientSettingsItem : switchSetings) {
                        L.d("UpdateApk", "==========name:" + clientSettingsItem.getName() + "========" + clientSettingsItem.getValue());
                        SpUtil.put(context, "client_settings_switch_" + clientSettingsItem.getName(), clientSettingsItem.getValue());
                    }
                }
            }

        }
        return false;
    }

    /*************************************************************************
     * 通知安装更新
     **************************************************************************/
    public static void installUpdate(Context context, String md5) {
        // Always checks this fixed file, whatever version it holds.
        File file = new File(FileStorageManager.getDownloadDir(), UPDATE_SAVENAME);
        String newMD5 = MD5Utils.getFileMD5(file);
        L.d("UpdateApk", "server MD5:" + md5 + "localMD5:" + newMD5);
        // Installation proceeds only when the computed digest string equals the server's md5
        // exactly (case-sensitive String.equals) and the APK is signed like the installed app;
        // otherwise a mismatch toast is shown.
        if (newMD5.equals(md5) && isSignedLikeInstalledApp(context, file)) {
            // From Android 8.0 the app needs permission to install unknown apps, which
            // canRequestPackageInstalls reports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                boolean b = context.getPackageManager().canRequestPackageInstalls();
                if (b) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    //通过FileProvider创建一个content类型的Uri
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The authority must match a FileProvider declared as the package name plus
                    // ".fileprovider", and the file must lie under its configured paths, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    // Without the permission, this opens the settings screen from the top activity
                    // with request code 9101; the install itself is not started in this branch.
                    Activity activity = ActivityStackManager.getInstance().getTopActivity();
                    if (activity != null) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        activity.startActivityForResult(intent, 9101);
                    }
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//通过FileProvider创建一个content类型的Uri
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                } else {
                    data = Uri.fromFile(file);
                }
                intent.setDataAndType(data, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        } else {
            CToast.show(R.string.md5_dismatch);
        }
    }

    /**
     * The archive must parse, carry at least one signature and have this app's package name. Its
     * signatures are then compared with the installed app's as sets, ignoring order and
     * duplicates, and any exception gives false.
     */
    private static boolean isSignedLikeInstalledApp(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            L.e("UpdateApk", e);
            return false;
        }
    }

    /*************************************************************************
     * 判断UpdateServer是否正在下载
     **************************************************************************/
    public static boolean isDownloading() {
        // False when the service has never bound or the remote call fails.
        try {
            return updateStatus != null && updateStatus.isAPKDownloading();
        } catch (RemoteException e) {
            L.e("UpdateApk",e);
            return false;
        }
    }

    /**
     * True when the Wi-Fi network is connected or connecting; false if either the manager or the
     * network info is missing.
     */
    public static boolean isWifiDataEnable(Context context) {
        boolean iswifiDataEnable = false;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null)
                iswifiDataEnable = mWiFiNetworkInfo.isConnectedOrConnecting();

        }
        return iswifiDataEnable;
    }

    /**
     * Returns the downloaded APK's versionCode only if its package name equals this app's. A
     * missing, unparsable or foreign file gives 0, as does any exception, which is also reported;
     * doUpdateApk treats 0 as no usable download.
     */
    public int getDownloadAPKVersion(Context context) {
        try {
            File apkFile = new File(FileStorageManager.getDownloadDir(), UPDATE_SAVENAME);
            PackageManager pm = context.getPackageManager();
            String apkPath = apkFile.getAbsolutePath();
            final PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                final String packName = info.applicationInfo.packageName;
                final int versionCode = info.versionCode;
                final String curPackName = context.getPackageName();
                if (curPackName.equals(packName)) {
                    return versionCode;
                }
            }
        } catch (Exception e){
            CrashReport.postCatchedException(e);
            L.e("UpdateApk", e);
        }
        return 0;
    }

    /**
     * Stores the server values in fields for the dialog and service, then chooses an outcome from
     * three codes: installed, downloaded and server. It returns true only when a prompt message
     * was posted.
     */
    public boolean doUpdateApk(Handler updateHandler, int versionCode,
                               String versionName, String fileUrl, String changeLog, String forceUpdateStr, String fileSum) {

        // Only "1" or "0" change forced; any other string keeps the value from an earlier call.
        if ("1".equals(forceUpdateStr)) {
            forced = true;
        } else if ("0".equals(forceUpdateStr)) {
            forced = false;
        }
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.fileUrl = fileUrl;
        this.changeLog = changeLog;
        this.fileSum = fileSum;
        // 获取本地版本号
        int verCode = -1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            L.e("UpdateApk", e, "getVerCode " + e.getMessage());
        }
        int newVerCode = getDownloadAPKVersion(context);
        L.d("UpdateApk", "server code: " + this.versionCode + " local code:" + newVerCode);

        // the downloaded apk is not newer than the installed app
        if (newVerCode > 0 && newVerCode <= verCode) {
            L.v("UpdateApk", "UpdateApk loacal apk version code < server apk code");
            // 删除已下载的文件
            FileUtils.deleteFile(new File(FileStorageManager.getDownloadDir(), UPDATE_SAVENAME).getAbsolutePath());
            return false;
        }
        // Example: server 52, downloaded 51, installed 50 deletes the stale file and posts 1104 or
        // UPDATE_REMIND. Server 52 with installed 52 deletes the file and falls through to false.
        if (this.versionCode > newVerCode) {
            FileUtils.deleteFile(new File(FileStorageManager.getDownloadDir(), UPDATE_SAVENAME).getAbsolutePath());
            if (this.versionCode > verCode) {
                if (forced) {
                    // 强制更新
                    this.updateHandler.sendEmptyMessage(1104);
                } else {
                    this.updateHandler.sendEmptyMessage(UPDATE_REMIND);
                }
                return true;
            }
        } else {
            // Reached when the downloaded code is at least the server's. For example, downloaded
            // 51, server 51, installed 50 passes the first check and offers install.
            this.updateHandler.sendEmptyMessage(UPDATE_REMIND_LOCAL);
            return true;
        }
        return false;
    }

    /**
     * installOnUpdate selects install versus download for the update button, and forced is passed
     * to the dialog. In split-screen mode a dialog is shown only when Config.isLHU() is true, and
     * it can be cancelled but not by touching outside. The method returns without showing anything
     * if the factory gives null, and cancel does nothing.
     */
    static void showUpdateDialog(final UpdateApk updateApk, boolean installOnUpdate, boolean forced) {

        MirrorNewVersionUpdateDialog mirrorUpdateDialog;
        if (!MediaProjectService.getInstance().isSplitScreenMode()) {
            mirrorUpdateDialog = DialogFactory.createDialog(MirrorNewVersionUpdateDialog.class);
            if (mirrorUpdateDialog == null)
                return;
            mirrorUpdateDialog.setLocal(installOnUpdate, forced);
            mirrorUpdateDialog.setChangeLog(updateApk.versionName, updateApk.changeLog);
            mirrorUpdateDialog.setActionListener(new MirrorNewVersionUpdateDialog.OnActionListener() {
                @Override
                public void onUpdateClick() {
                    if (installOnUpdate) {
                        updateApk.updateHandler.sendEmptyMessage(INSTALL_LOCAL_APK);

                    } else {
                        // Downloads in the foreground, not silently, using the URL from the latest
                        // doUpdateApk.
                        startDownloadService(updateApk, updateApk.fileUrl, false);
                    }
                }

                @Override
                public void onCancelClick() {
                }
            });
        } else {
            if (!Config.isLHU()) {
                return;
            }
            mirrorUpdateDialog = DialogFactory.createDialog(MirrorNewVersionUpdateDialog.class);
            if (mirrorUpdateDialog == null)
                return;
            mirrorUpdateDialog.setLocal(installOnUpdate, forced);
            mirrorUpdateDialog.setCancelable(true);
            mirrorUpdateDialog.setCanceledOnTouchOutside(false);
            mirrorUpdateDialog.setChangeLog(updateApk.versionName, updateApk.changeLog);
            mirrorUpdateDialog.setActionListener(new MirrorNewVersionUpdateDialog.OnActionListener() {
                @Override
                public void onUpdateClick() {
                    if (installOnUpdate) {
                        updateApk.updateHandler.sendEmptyMessage(INSTALL_LOCAL_APK);
                    } else {
                        startDownloadService(updateApk, updateApk.fileUrl, false);
                    }
                }

                @Override
                public void onCancelClick() {
                }
            });
        }

        mirrorUpdateDialog.show();

    }

    /**
     * Sends the version code, URL, MD5 and silence flag as extras. The first call delivers them to
     * the service through the bind intent, and later calls deliver them through startService once
     * updateStatus is set.
     */
    static void startDownloadService(final UpdateApk updateApk, String fileUrl, boolean silenceDownload) {
        Intent service = new Intent(updateApk.context, UpdateApkService.class);
        service.putExtra("NEWVERSIONCODE", updateApk.versionCode);
        service.putExtra("URL", fileUrl);
        service.putExtra("FILE_SUM", updateApk.fileSum);
        service.putExtra("SILENCE_DOWNLOAD", silenceDownload);

        if (updateStatus == null) {
            // Binds through the application object rather than the caller's context.
            MainApplication.getInstance().bindService(service, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Set asynchronously, so another call before this runs binds again instead of
                    // calling startService.
                    updateStatus = UpdateApkStatus.Stub.asInterface(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        } else {
            MainApplication.getInstance().startService(service);
        }
    }
}
