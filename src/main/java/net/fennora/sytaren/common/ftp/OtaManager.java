/*
 * Manages over-the-air update packages kept in one OTA directory and reports progress to the
 * connected car. Marker files ending in ".req" become one batch check-update HTTP request, and the
 * answer is split into updates already fully downloaded on the phone and updates still to fetch.
 * JSON notifications are handled on worker threads: type 1 recreates announced placeholder files,
 * runs the check and either sends an ECP_P2C_SEND_OTA_RESULT to the car or hands the lists to
 * registered OtaUpdateCallbacks; type 2 checks reported files by length and MD5 and uploads result
 * reports. The singleton shares two Vector caches filled by requestOtaUpdate and a list of
 * transferred names that isAllTransferFinish checks against. Paired phone and mirror dialogs send
 * a PXCForCar command when the user confirms, and FTP server start and stop go through FtpManager.
 */
package net.fennora.sytaren.common.ftp;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.CheckUpdateBatchOta;
import net.fennora.sytaren.common.httpapi.api.UpdateReport;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaRequestData;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;
import net.fennora.sytaren.common.httpapi.request.CheckUpdateBatchOtaRequest;
import net.fennora.sytaren.common.httpapi.request.UpdateReportRequest;
import net.fennora.sytaren.common.httpapi.response.CheckUpdateBatchOtaResponse;
import net.fennora.sytaren.common.httpapi.response.UpdateReportResponse;
import net.fennora.sytaren.common.utils.SpOtaUtil;
import net.fennora.sytaren.sdk_communication.OtaUpdateData;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_OTA_DOWNLOAD_FROM_PHONE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_SEND_OTA_RESULT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_START_OTA_FTP_SERVICE_RESULT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached only through get(); the caches, callback list and dialog fields below are
 * instance state shared by every caller of that one instance.
 */
public class OtaManager {
    private static final String TAG = "OtaManager";

    /**
     * Single listener, replaced on each setOnTransferFinishCallback call and possibly null; it is
     * told about a file only after onTransferFinish has recorded the name.
     */
    private OnTransferFinishCallback transferFinishCallback;

    /**
     * Filled by registerOtaUpdateCallback without duplicates. It is read only in the type-1 notify
     * path when the product is not isDAProduct and updates exist, and always through a copy.
     */
    private final List<OtaUpdateCallback> updateCallbacks;
    /**
     * Updates the server reported whose local files are missing or fail the MD5 check. It is
     * cleared and refilled by each requestOtaUpdate that gets past the empty-request check, and
     * the getter hands out this Vector itself, so callers see later changes.
     */
    private final Vector<CheckUpdateOtaUpdateData> remoteUpdateCache;
    /**
     * Updates whose package, icon and MD5 files all exist and whose recorded MD5 equals the
     * server's package MD5; filled alongside remoteUpdateCache.
     */
    private final Vector<CheckUpdateOtaUpdateData> localDownloadedCache;

    /**
     * Package names whose transfer reached progress 1. Names can be added twice, which is harmless
     * because the list is only queried with contains(); resetTransferState empties it.
     */
    private final Vector<String> transferredFiles;

    /**
     * Transfer-finish dialogs: a call while one is showing is ignored, and the dismiss listener
     * sets the field back to null so the next call builds a new dialog.
     */
    private MirrorStandardDialog phoneTransferFinishDialog;
    private MirrorStandardDialog mirrorTransferFinishDialog;

    /**
     * Transfer dialogs have no dismiss listener; instead each show call dismisses and drops any
     * previous instance before creating a new one.
     */
    private MirrorOtaTransferDialog phoneTransferDialog;
    private MirrorOtaTransferDialog mirrorTransferDialog;

    /**
     * Download-complete dialogs: a call while one is showing adds the new update to it instead of
     * opening a second dialog; dismissal nulls the field.
     */
    private MirrorOtaDownloadCompeteDialog phoneDownloadCompleteDialog;
    private MirrorOtaDownloadCompeteDialog mirrorDownloadCompleteDialog;

    /**
     * Receives the value of the "file" field of each progress entry whose progress equals 1.
     */
    public interface OnTransferFinishCallback {
        void onTransferFinish(String fileName);
    }

    /**
     * Both lists are null when no request could be built, the request failed, or every reported
     * update was filtered out; otherwise both are non-null, though one of them may be empty.
     */
    public interface OtaUpdateCallback {

        /**
         * localList holds updates already downloaded and valid, remoteList those still needing
         * download.
         */
        void onOtaUpdate(List<CheckUpdateOtaUpdateData> localList, List<CheckUpdateOtaUpdateData> remoteList);
    }

    /**
     * Private so that get() is the only way to obtain the manager.
     */
    private OtaManager() {
        updateCallbacks = new ArrayList<>();
        remoteUpdateCache = new Vector<>();
        localDownloadedCache = new Vector<>();
        this.transferredFiles = new Vector<>();
    }

    private static OtaManager INSTANCE;

    /**
     * Lazily creates the instance; the second null check inside the class lock makes two threads
     * racing on the first call end up sharing one object.
     */
    public static OtaManager get() {
        if (INSTANCE == null) {
            synchronized (OtaManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OtaManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Every file this class touches (packages, icons, MD5 files, .req, .bin and .log files) is
     * resolved against this directory.
     */
    public static File getOtaDir() {
        return FileStorageManager.getOtaDir();
    }

    /**
     * Builds the expected local path only; the file is not checked or created. For a package name
     * "pkg.zip" the result is "<otaDir>/pkg.zip".
     */
    public static File getDownloadPkgFile(CheckUpdateOtaUpdateData data) {
        String downloadPkgName = data.getDownloadPkgName();
        File otaDir = getOtaDir();
        return new File(otaDir, downloadPkgName);
    }

    public static File getDownloadIconFile(CheckUpdateOtaUpdateData data) {
        String downloadIcoName = data.getDownloadIcoName();
        File otaDir = getOtaDir();
        return new File(otaDir, downloadIcoName);
    }

    /**
     * The file at this path is read by isDownloadedDataValid via OtaUtil.readMd5 and compared with
     * the server's package MD5.
     */
    public static File getDownloadMd5File(CheckUpdateOtaUpdateData data) {
        String downloadMd5Name = data.getDownloadMd5Name();
        File otaDir = getOtaDir();
        return new File(otaDir, downloadMd5Name);
    }

    /**
     * Only the FtpManager is torn down; caches, callbacks and dialog fields stay as they are.
     */
    public void destroy() {
        FtpManager.get().destroy();
    }

    /**
     * Wraps the single update in a one-element list inside an ECP_P2C_OTA_DOWNLOAD_FROM_PHONE
     * command and hands it to addSendCmdIfConnected.
     */
    public void executeDownloadCompleteAction(Context context, CheckUpdateOtaUpdateData updateData) {
        ECP_P2C_OTA_DOWNLOAD_FROM_PHONE downloadFromPhoneMsg =
                new ECP_P2C_OTA_DOWNLOAD_FROM_PHONE(context);
        OtaUpdateData data = toOtaUpdateData(updateData);
        downloadFromPhoneMsg.setDataList(Collections.singletonList(data));
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        pxcForCar.addSendCmdIfConnected(downloadFromPhoneMsg);
    }

    public List<CheckUpdateOtaUpdateData> getLocalDownloadedCacheDataList() {
        return localDownloadedCache;
    }

    /**
     * Searches only the remote cache, comparing package names case-insensitively, and returns the
     * first match; an empty name or empty cache returns null without iterating.
     */
    public CheckUpdateOtaUpdateData getOtaUpdateDataByFileName(String fileName) {
        if (!TextUtils.isEmpty(fileName) && remoteUpdateCache.size() > 0) {
            for (CheckUpdateOtaUpdateData data : remoteUpdateCache) {
                if (fileName.equalsIgnoreCase(data.getDownloadPkgName())) {
                    return data;
                }
            }
        }
        return null;
    }

    public List<CheckUpdateOtaUpdateData> getRemoteUpdateCacheDataList() {
        return remoteUpdateCache;
    }

    /**
     * Returns true only when every package name in both caches is in transferredFiles, with a
     * case-sensitive match here unlike getOtaUpdateDataByFileName. With both caches empty the
     * loops do nothing and the result is true.
     */
    public boolean isAllTransferFinish() {
        // check remote
        for (CheckUpdateOtaUpdateData remoteUpdateData : remoteUpdateCache) {
            String downloadPkgName = remoteUpdateData.getDownloadPkgName();
            if (!transferredFiles.contains(downloadPkgName)) {
                L.d(TAG, "isAllTransferFinish not transfer " + downloadPkgName);
                return false;
            }
        }
        // check local
        for (CheckUpdateOtaUpdateData localUpdateData : localDownloadedCache) {
            String downloadPkgName = localUpdateData.getDownloadPkgName();
            if (!transferredFiles.contains(downloadPkgName)) {
                L.d(TAG, "isAllTransferFinish not transfer " + downloadPkgName);
                return false;
            }
        }
        L.d(TAG, "isAllTransferFinish finish");
        return true;
    }

    /**
     * Moves parsing, file creation and the network check onto a new sub thread so the caller is
     * not blocked; finishRunnable is run only in the isDAProduct branch when local updates exist.
     */
    public void onReceiveNotifyOtaFtpFile(Context context, JSONObject json, Runnable finishRunnable) {
        CBThreadPoolExecutor.runOnNewSubThread(() -> dispatchOtaFtpNotify(json, context, finishRunnable));
    }

    /**
     * Expects {"data":[{"file":...,"progress":...},...]}. For
     * [{"file":"a.zip","progress":1},{"file":"b.zip","progress":0.5}] only "a.zip" is recorded. An
     * entry without "progress" throws JSONException, which is caught outside the loop, so later
     * entries are not processed.
     */
    public void onReceiveNotifyOtaFtpFileDownload(JSONObject json) {
        try {
            JSONArray jsonArray = json.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject progressJson = jsonArray.getJSONObject(i);
                    // Exact comparison: only a value of 1 counts, so 0.999 does not mark the file
                    // finished.
                    if (progressJson.getDouble("progress") == 1) {
                        // The inner catch keeps a missing "file" field or a failing callback from
                        // stopping the remaining entries.
                        try {
                            String fileName = progressJson.getString("file");
                            // Recording comes before the callback so a callback that calls
                            // isAllTransferFinish already sees this file.
                            onTransferFinish(fileName);
                            if (transferFinishCallback != null) {
                                transferFinishCallback.onTransferFinish(fileName);
                            }
                        } catch (Exception e) {
                            L.e(TAG, e);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            L.e(TAG, e);
        }
    }

    public void onTransferFinish(String fileName) {
        this.transferredFiles.add(fileName);
    }

    /**
     * contains() uses equals, so registering the same callback twice keeps one entry.
     */
    public void registerOtaUpdateCallback(OtaUpdateCallback otaFtpMsgCallback) {
        if (!updateCallbacks.contains(otaFtpMsgCallback)) {
            updateCallbacks.add(otaFtpMsgCallback);
        }
    }

    /**
     * Synchronized only while the request is built and the caches cleared; the HTTP answer arrives
     * later through the listener. When no request data can be built, the callback gets (null,
     * null) at once on the calling thread and the caches keep their previous contents.
     */
    public synchronized void requestOtaUpdate(final OtaUpdateCallback callback) {
        List<CheckUpdateOtaRequestData> requestDataList = buildOtaRequestDataList();
        if (requestDataList == null || requestDataList.isEmpty()) {
            callback.onOtaUpdate(null, null);
            return;
        }
        // Clearing before the post means that, while the request is in flight, the getters and
        // isAllTransferFinish see empty caches.
        localDownloadedCache.clear();
        remoteUpdateCache.clear();

        CheckUpdateBatchOta checkUpdateBatchOta = new CheckUpdateBatchOta();
        checkUpdateBatchOta.setBody(new CheckUpdateBatchOtaRequest(requestDataList));
        checkUpdateBatchOta.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<CheckUpdateBatchOtaResponse>() {

            @Override
            public void onFailure(Throwable e, String msg) {
                // On failure the caches stay empty from the clearing above and the callback gets
                // (null, null) on the main thread.
                CBThreadPoolExecutor.runOnMainThread(() -> callback.onOtaUpdate(null, null));
            }

            @Override
            public void onSuccess(CheckUpdateBatchOtaResponse response, String msg) {
                // A null response or null data leaves this null, filterOutLocalBinFiles then
                // returns null, and the callback gets (null, null).
                List<CheckUpdateOtaUpdateData> hasUpdateItems = null;
                if (response != null) {
                    CheckUpdateBatchOtaResponse.CheckUpdateBatchOtaData data = response.getData();
                    if (data != null) {
                        hasUpdateItems = data.getHasUpdateItems();
                    }
                }
                // Drops updates for which a local .bin file already carries the same software id
                // at an equal or higher version.
                List<CheckUpdateOtaUpdateData> filterRemoteUpdateList = filterOutLocalBinFiles(hasUpdateItems);
                if (filterRemoteUpdateList == null || filterRemoteUpdateList.size() <= 0) {
                    CBThreadPoolExecutor.runOnMainThread(() -> callback.onOtaUpdate(null, null));
                    return;
                }
                ArrayList<CheckUpdateOtaUpdateData> filterOutDownloadedList = new ArrayList<>();
                ArrayList<CheckUpdateOtaUpdateData> remoteUpdateList = new ArrayList<>();
                // Example: for items A and B, if A's package, icon and MD5 files exist with a
                // matching MD5 while B's icon is missing, A goes to the local list and B to the
                // remote list.
                for (CheckUpdateOtaUpdateData data : filterRemoteUpdateList) {
                    if (isDownloadedDataValid(data)) {
                        filterOutDownloadedList.add(data);
                    } else {
                        remoteUpdateList.add(data);
                    }
                }
                if (remoteUpdateList.size() > 0) {
                    remoteUpdateCache.addAll(remoteUpdateList);
                    L.d(TAG, "requestOtaUpdate() mRemoteUpdateCacheDataList: " + remoteUpdateCache);
                }
                if(filterOutDownloadedList.size() > 0){
                    localDownloadedCache.addAll(filterOutDownloadedList);
                    L.d(TAG, "requestOtaUpdate() mLocalDownloadedCacheDataList: " + localDownloadedCache);
                }
                // The callback gets the same two ArrayLists whose contents were copied into the
                // caches, so changing them afterwards does not alter the caches.
                CBThreadPoolExecutor.runOnMainThread(() -> callback.onOtaUpdate(filterOutDownloadedList, remoteUpdateList));
            }
        });
        checkUpdateBatchOta.post();
    }

    /**
     * Call before a new transfer round; without it names from an earlier round would make
     * isAllTransferFinish report finished too early.
     */
    public void resetTransferState() {
        transferredFiles.clear();
    }

    public void setFtpSpeed(int uploadSpeed, int downloadSpeed) {
        FtpManager.get().setSpeed(uploadSpeed, downloadSpeed);
    }

    public void setOnTransferFinishCallback(OnTransferFinishCallback callback) {
        this.transferFinishCallback = callback;
    }

    /**
     * When a mirror download-complete dialog is already showing, the update is appended to it;
     * otherwise a new one is built, and if the factory returns null nothing is shown. On enter the
     * list the dialog hands back, not just updateData, is sent as ECP_P2C_OTA_DOWNLOAD_FROM_PHONE.
     */
    public void showMirrorDownloadCompleteDialog(Context context, CheckUpdateOtaUpdateData updateData){
        if(mirrorDownloadCompleteDialog != null && mirrorDownloadCompleteDialog.isShowing()){
            mirrorDownloadCompleteDialog.addDownloadCompleteData(updateData);
        }else{
            mirrorDownloadCompleteDialog = DialogFactory.createDialog(MirrorOtaDownloadCompeteDialog.class);
            if(mirrorDownloadCompleteDialog != null){
                mirrorDownloadCompleteDialog.setTitle(R.string.ota_download_complete);
                mirrorDownloadCompleteDialog.addDownloadCompleteData(updateData);
                mirrorDownloadCompleteDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(int resultFlag) {
                        mirrorDownloadCompleteDialog = null;
                    }
                });
                mirrorDownloadCompleteDialog.setActionListener(new MirrorOtaDownloadCompeteDialog.OnActionListener() {
                    @Override
                    public void onEnterClick(List<CheckUpdateOtaUpdateData> dataList) {
                        ECP_P2C_OTA_DOWNLOAD_FROM_PHONE downloadFromPhoneMsg =
                                new ECP_P2C_OTA_DOWNLOAD_FROM_PHONE(context);
                        List<OtaUpdateData> otaDataList = toOtaUpdateDataList(dataList);
                        downloadFromPhoneMsg.setDataList(otaDataList);
                        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                        pxcForCar.addSendCmdIfConnected(downloadFromPhoneMsg);
                    }
                });
                mirrorDownloadCompleteDialog.show();
            }
        }
    }

    /**
     * The dialog is not kept in a field, so each call creates a new one. It cannot be cancelled by
     * back or outside touch, and only the enter button runs hasUpdateRunnable. The dialog type
     * depends on Config.isMotoOrEasyRide().
     */
    public void showMirrorHasRemoteUpdateDialog(final Runnable hasUpdateRunnable) {
        BaseDialog dialog;
        if (Config.isMotoOrEasyRide()) {
            dialog = VirtualDialogFactory.create(StandardDialog.class);
        } else {
            dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
        }
        if (dialog == null) return;
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setEnterText(R.string.dialog_enter);
        dialog.setCancelText(R.string.easy_conn_dialog_cancel);
        dialog.setContent(R.string.ota_download_str);
        dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
            @Override
            public void onEnterClick() {
                hasUpdateRunnable.run();
            }

        });
        dialog.show();
    }

    /**
     * Returns early while the previous finish dialog is still showing, so enterRunnable from a
     * second call is never attached; the runnable runs only on the center button.
     */
    public void showMirrorOtaTransferFinishDialog(Runnable enterRunnable) {
        if (mirrorTransferFinishDialog != null && mirrorTransferFinishDialog.isShowing()) {
            return;
        }
        mirrorTransferFinishDialog = DialogFactory.createDialog(MirrorStandardDialog.class);
        if (mirrorTransferFinishDialog == null) return;
        mirrorTransferFinishDialog.setCancelable(false);
        mirrorTransferFinishDialog.setCanceledOnTouchOutside(false);
        mirrorTransferFinishDialog.setContent(R.string.ota_transfer_finish);
        mirrorTransferFinishDialog.setCenterEnterText(R.string.dialog_enter);
        mirrorTransferFinishDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(int resultFlag) {
                mirrorTransferFinishDialog = null;
            }
        });
        mirrorTransferFinishDialog.setActionListener(new StandardDialog.OnActionListener() {

            @Override
            public void onCenterEnterClick() {
                enterRunnable.run();
            }
        });
        mirrorTransferFinishDialog.show();
    }

    /**
     * Any earlier mirror transfer dialog is dismissed and dropped first, so at most one is
     * tracked. Cancel sends an ECP_P2C_SEND_OTA_RESULT with code -5, and enter sends one carrying
     * the converted list.
     */
    public void showMirrorTransferDialog(Context context, final List<CheckUpdateOtaUpdateData> transferList) {
        if (mirrorTransferDialog != null) {
            if (mirrorTransferDialog.isShowing()) {
                mirrorTransferDialog.dismiss();
            }
            mirrorTransferDialog = null;
        }
        mirrorTransferDialog = DialogFactory.createDialog(MirrorOtaTransferDialog.class);
        if (mirrorTransferDialog == null) return;
        mirrorTransferDialog.setTitle(R.string.ota_has_download_package);
        mirrorTransferDialog.setTransferDataList(transferList);
        mirrorTransferDialog.setActionListener(new MirrorOtaTransferDialog.OnActionListener() {

            @Override
            public void onCancel() {
                ECP_P2C_SEND_OTA_RESULT otaResult = new ECP_P2C_SEND_OTA_RESULT(context);
                otaResult.setCode(-5);
                PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                pxcForCar.addSendCmdIfConnected(otaResult);
            }

            @Override
            public void onEnterClick(List<CheckUpdateOtaUpdateData> dataList) {
                ECP_P2C_SEND_OTA_RESULT otaResult = new ECP_P2C_SEND_OTA_RESULT(context);
                List<OtaUpdateData> otaDataList = toOtaUpdateDataList(transferList);
                otaResult.setDataList(otaDataList);
                PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                pxcForCar.addSendCmdIfConnected(otaResult);
            }
        });
        mirrorTransferDialog.show();
    }

    /**
     * Same flow as showMirrorDownloadCompleteDialog but built with createPhoneDialog and tracked
     * in its own field, so phone and mirror dialogs can be shown together.
     */
    public void showPhoneDownloadCompleteDialog(Context context, CheckUpdateOtaUpdateData updateData){
        if(phoneDownloadCompleteDialog != null && phoneDownloadCompleteDialog.isShowing()){
            phoneDownloadCompleteDialog.addDownloadCompleteData(updateData);
        }else{
            phoneDownloadCompleteDialog = DialogFactory.createPhoneDialog(MirrorOtaDownloadCompeteDialog.class);
            if(phoneDownloadCompleteDialog != null){
                phoneDownloadCompleteDialog.setTitle(R.string.ota_download_complete);
                phoneDownloadCompleteDialog.addDownloadCompleteData(updateData);
                phoneDownloadCompleteDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(int resultFlag) {
                        phoneDownloadCompleteDialog = null;
                    }
                });
                phoneDownloadCompleteDialog.setActionListener(new MirrorOtaDownloadCompeteDialog.OnActionListener() {
                    @Override
                    public void onEnterClick(List<CheckUpdateOtaUpdateData> dataList) {
                        ECP_P2C_OTA_DOWNLOAD_FROM_PHONE downloadFromPhoneMsg =
                                new ECP_P2C_OTA_DOWNLOAD_FROM_PHONE(context);
                        List<OtaUpdateData> otaDataList = toOtaUpdateDataList(dataList);
                        downloadFromPhoneMsg.setDataList(otaDataList);
                        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                        pxcForCar.addSendCmdIfConnected(downloadFromPhoneMsg);
                    }
                });
                phoneDownloadCompleteDialog.show();
            }
        }
    }

    /**
     * Phone counterpart of showMirrorHasRemoteUpdateDialog; it also calls
     * setDismissOnProjectionConnected(false) but sets no enter or cancel text, leaving the
     * dialog's defaults.
     */
    public void showPhoneHasRemoteUpdateDialog(final Runnable hasUpdateRunnable) {
        BaseDialog dialog;
        if (Config.isMotoOrEasyRide()) {
            dialog = VirtualDialogFactory.create(StandardDialog.class);
        } else {
            dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
        }
        if (dialog == null) return;
        dialog.setContent(R.string.ota_download_str);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setDismissOnProjectionConnected(false);
        dialog.setActionListener(new StandardDialog.OnActionListener() {

            @Override
            public void onEnterClick() {
                hasUpdateRunnable.run();
            }
        });
        dialog.show();
    }

    /**
     * Phone counterpart of showMirrorOtaTransferFinishDialog with its own field, so it does not
     * block or get blocked by the mirror dialog.
     */
    public void showPhoneOtaTransferFinishDialog(Runnable enterRunnable) {
        if (phoneTransferFinishDialog != null && phoneTransferFinishDialog.isShowing()) {
            return;
        }
        phoneTransferFinishDialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
        if (phoneTransferFinishDialog == null) return;
        phoneTransferFinishDialog.setCancelable(false);
        phoneTransferFinishDialog.setCanceledOnTouchOutside(false);
        phoneTransferFinishDialog.setContent(R.string.ota_transfer_finish);
        phoneTransferFinishDialog.setCenterEnterText(R.string.dialog_enter);
        phoneTransferFinishDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(int resultFlag) {
                phoneTransferFinishDialog = null;
            }
        });
        phoneTransferFinishDialog.setActionListener(new StandardDialog.OnActionListener() {

            @Override
            public void onCenterEnterClick() {
                enterRunnable.run();
            }
        });
        phoneTransferFinishDialog.show();
    }

    /**
     * Like showMirrorTransferDialog, but this dialog is also made non-cancellable and calls
     * setDismissOnProjectionConnected(false); enter likewise sends the captured transferList, not
     * dataList.
     */
    public void showPhoneTransferDialog(Context context, final List<CheckUpdateOtaUpdateData> transferList) {
        if (phoneTransferDialog != null) {
            if (phoneTransferDialog.isShowing()) {
                phoneTransferDialog.dismiss();
            }
            phoneTransferDialog = null;
        }
        phoneTransferDialog  = DialogFactory.createPhoneDialog(MirrorOtaTransferDialog.class);
        if (phoneTransferDialog == null) return;
        phoneTransferDialog.setTitle(R.string.ota_has_download_package);
        phoneTransferDialog.setTransferDataList(transferList);
        phoneTransferDialog.setCancelable(false);
        phoneTransferDialog.setCanceledOnTouchOutside(false);
        phoneTransferDialog.setDismissOnProjectionConnected(false);
        phoneTransferDialog.setActionListener(new MirrorOtaTransferDialog.OnActionListener() {

            @Override
            public void onCancel() {
                ECP_P2C_SEND_OTA_RESULT otaResult = new ECP_P2C_SEND_OTA_RESULT(context);
                otaResult.setCode(-5);
                PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                pxcForCar.addSendCmdIfConnected(otaResult);
            }

            @Override
            public void onEnterClick(List<CheckUpdateOtaUpdateData> dataList) {
                ECP_P2C_SEND_OTA_RESULT otaResult = new ECP_P2C_SEND_OTA_RESULT(context);
                List<OtaUpdateData> otaDataList = toOtaUpdateDataList(transferList);
                otaResult.setDataList(otaDataList);
                PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                pxcForCar.addSendCmdIfConnected(otaResult);
            }
        });
        phoneTransferDialog.show();
    }

    /**
     * Serves the OTA directory through FtpManager, passing PXCForCar.isWifiTransportType() as the
     * transport flag. The result goes back to the car as ECP_P2C_START_OTA_FTP_SERVICE_RESULT with
     * both ports: failure sends result false, code -1 and the error message, and success sends
     * true and code 0.
     */
    public void startFtpServer(String username, String userpwd, int serverPort, int controlPort) {
        Context context = MainApplication.getInstance();
        FtpManager.get().startServer(username, userpwd, serverPort, controlPort,
                FileStorageManager.getOtaDir(), PXCForCar.isWifiTransportType(), new FtpManager.Callback() {

                    @Override
                    public void onCreateFailure(String errorMsg) {
                        L.d(TAG, "startOtaFtpServer onCreateFailure");
                        ECP_P2C_START_OTA_FTP_SERVICE_RESULT ota_ftp_service_result =
                                new ECP_P2C_START_OTA_FTP_SERVICE_RESULT(context);
                        ota_ftp_service_result.setmCtrlPort(controlPort);
                        ota_ftp_service_result.setmDataPort(serverPort);
                        ota_ftp_service_result.setmResult(false);
                        ota_ftp_service_result.setmErrCode(-1);
                        ota_ftp_service_result.setmErrMsg(errorMsg);
                        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                        pxcForCar.addSendCmdIfConnected(ota_ftp_service_result);
                    }

                    @Override
                    public void onCreateSuccess() {
                        L.d(TAG, "startOtaFtpServer onCreateSuccess");
                        ECP_P2C_START_OTA_FTP_SERVICE_RESULT ota_ftp_service_result =
                                new ECP_P2C_START_OTA_FTP_SERVICE_RESULT(context);
                        ota_ftp_service_result.setmCtrlPort(controlPort);
                        ota_ftp_service_result.setmDataPort(serverPort);
                        ota_ftp_service_result.setmResult(true);
                        ota_ftp_service_result.setmErrCode(0);
                        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
                        pxcForCar.addSendCmdIfConnected(ota_ftp_service_result);
                    }
                });
    }

    public void stopFtpServer() {
        FtpManager.get().stopServer();
    }

    public void unRegisterOtaUpdateCallback(OtaUpdateCallback otaUpdateCallback) {
        updateCallbacks.remove(otaUpdateCallback);
    }

    /**
     * Does nothing without a network. Otherwise, on a sub thread, each .log file accepted by
     * getLocalOtaLogFiles is passed to uploadOtaUpdateReport, which skips names that do not have
     * five dot-separated parts and deletes a file once its upload succeeds.
     */
    public void uploadOtaLog() {
        Context context = MainApplication.getInstance();
        if (!NetUtils.isOpenNetWork(context)) return;
        CBThreadPoolExecutor.runOnSubThread(() -> {
            List<File> otaLogFiles = getLocalOtaLogFiles();
            if (otaLogFiles != null && otaLogFiles.size() > 0) {
                for (File file : otaLogFiles) {
                    uploadOtaUpdateReport(MainApplication.getInstance(), file.getName(), file.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Returns null when there are no .req files or listing fails, and otherwise a list that may be
     * empty. Names are split on dots and need more than two parts: "app1.12.req" gives software id
     * "app1" and version 12, "app1.req" is skipped, and a non-numeric version is caught and skips
     * that file only.
     */
    private List<CheckUpdateOtaRequestData> buildOtaRequestDataList() {
        List<CheckUpdateOtaRequestData> requestDataList = null;
        try {
            File otaDir = getOtaDir();
            File[] reqFiles = otaDir.listFiles((dir, name) -> name.endsWith(".req"));
            if (reqFiles != null && reqFiles.length > 0) {
                String language;
                Configuration configuration = MainApplication.getInstance().getResources().getConfiguration();
                Locale locale;
                // Only a first locale equal to Locale.ENGLISH, which is "en" with no country,
                // yields "en"; "en_US" is not equal to it and, like every other locale or none at
                // all, yields "zh-cn".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LocaleList locales = configuration.getLocales();
                    if (locales.size() > 0) {
                        locale = locales.get(0);
                    } else {
                        locale = null;
                    }
                } else {
                    locale = configuration.locale;
                }
                if (locale != null && locale.equals(Locale.ENGLISH)) {
                    language = "en";
                } else {
                    language = "zh-cn";
                }
                // The same value is set as uuid on every request in the batch.
                String carHuid = SpUtil.getCarHuid(MainApplication.getInstance());
                requestDataList = new ArrayList<>();
                for (File reqFile : reqFiles) {
                    String reqFileName = reqFile.getName();
                    CheckUpdateOtaRequestData requestData = null;
                    try {
                        if (reqFileName != null && reqFileName.length() > 0) {
                            String[] split = reqFileName.split("\\.");
                            if (split.length > 2) {
                                requestData = new CheckUpdateOtaRequestData();
                                String sid = split[0];
                                requestData.setSoftwareId(sid);
                                int version = Integer.parseInt(split[1]);
                                requestData.setVersionCode(version);
                                requestData.setLanguage(language);
                                requestData.setUuid(carHuid);
                            }
                        }
                    } catch (Exception e) {
                        L.e(TAG, e);
                        requestData = null;
                    }
                    if (requestData != null) {
                        requestDataList.add(requestData);
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return requestDataList;
    }

    /**
     * "type" is read with optInt, so a missing or non-numeric type gives 0 and, like any value
     * other than 1 or 2, is ignored.
     */
    private void dispatchOtaFtpNotify(JSONObject json, Context context, Runnable finishRunnable) {
        final int type = json.optInt("type");
        switch (type) {
            case 1:
                // All existing .req and .bin files are removed first so that only the files
                // announced now produce check requests and bin comparisons.
                deleteOtaFilesWithSuffix(".req", ".bin");
                ArrayList<OtaFileData> otaFileList = new ArrayList<>();
                JSONArray jsonArray = json.optJSONArray("data");
                if (jsonArray != null && jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        OtaFileData otaFileData = new OtaFileData();
                        otaFileData.setFileName(jsonObject.optString("fileName"));
                        otaFileData.setFilePath(jsonObject.optString("filePath"));
                        otaFileData.setBinFile(jsonObject.optString("binFile"));
                        otaFileData.setFileMd5(jsonObject.optString("fileMd5"));
                        otaFileData.setFileLength(jsonObject.optInt("fileLength"));
                        otaFileList.add(otaFileData);
                    }
                }
                // An empty or missing data array ends here after the deletion above, and no result
                // is sent to the car.
                if (otaFileList.isEmpty()) {
                    L.e(TAG, "otaFileList isEmpty json: " + json);
                    return;
                }
                File otaDir = getOtaDir();
                for (OtaFileData otaFileData : otaFileList) {
                    String fileName = otaFileData.getFileName();
                    String binFileName = otaFileData.getBinFile();
                    // Creates empty placeholders for both names; isInOtaDir rejects names such as
                    // "../x" that resolve outside the directory. These empty files are what
                    // buildOtaRequestDataList and filterOutLocalBinFiles later read by name.
                    if (!TextUtils.isEmpty(fileName) && fileName.length() > 0) {
                        File file = new File(otaDir, fileName);
                        if (isInOtaDir(otaDir, file)) {
                            createFileIfAbsent(file);
                        }
                    }
                    if (!TextUtils.isEmpty(binFileName) && binFileName.length() > 0) {
                        File file = new File(otaDir, binFileName);
                        if (isInOtaDir(otaDir, file)) {
                            createFileIfAbsent(file);
                        }
                    }
                }
                // Without a network no check is made and the car gets a result with code -3.
                if (NetUtils.isOpenNetWork(context)) {
                    requestOtaUpdate((localUpdateList, remoteUpdateList) -> {
                        ECP_P2C_SEND_OTA_RESULT ecp_p2c_send_ota_result;
                        // For isDAProduct: valid local updates run finishRunnable and send
                        // nothing, remote-only updates send a result carrying the remote list, and
                        // no updates send an empty result.
                        if (MediaProjectService.getInstance().isDAProduct()) {
                            if (localUpdateList != null && localUpdateList.size() > 0) {
                                finishRunnable.run();
                                return;
                            } else if (remoteUpdateList != null && remoteUpdateList.size() > 0) {
                                ecp_p2c_send_ota_result = new ECP_P2C_SEND_OTA_RESULT(context);
                                ecp_p2c_send_ota_result.setRemoteDataList(toOtaUpdateDataList(remoteUpdateList));
                            } else {
                                ecp_p2c_send_ota_result = new ECP_P2C_SEND_OTA_RESULT(context);
                            }
                        } else {
                            // Other products: any update is handed to the registered callbacks on
                            // the main thread, with a delay of 3600 passed to runOnMainThread
                            // unless isNiProduct or isFixTrueMirror is true, and nothing is sent
                            // to the car; no updates sends an empty result.
                            long delay = 0;
                            if (localUpdateList != null && localUpdateList.size() > 0 || remoteUpdateList != null && remoteUpdateList.size() > 0) {
                                if(!MediaProjectService.getInstance().isNiProduct() && !MediaProjectService.getInstance().isFixTrueMirror()) delay = 3600;
                                CBThreadPoolExecutor.runOnMainThread(() -> {
                                    // Iterating a copy lets a callback register or unregister
                                    // during dispatch without a ConcurrentModificationException.
                                    for (OtaUpdateCallback otaCallback : new ArrayList<>(updateCallbacks)) {
                                        if (otaCallback != null) {
                                            otaCallback.onOtaUpdate(localUpdateList, remoteUpdateList);
                                        }
                                    }
                                }, delay);
                                return;
                            } else {
                                ecp_p2c_send_ota_result = new ECP_P2C_SEND_OTA_RESULT(context);
                            }
                        }
                        PXCService.getInstance(context).getPXCForCar().addSendCmdIfConnected(ecp_p2c_send_ota_result);
                    });
                } else {
                    ECP_P2C_SEND_OTA_RESULT send_ota_result = new ECP_P2C_SEND_OTA_RESULT(context);
                    send_ota_result.setCode(-3);
                    PXCService.getInstance(context)
                            .getPXCForCar().addSendCmdIfConnected(send_ota_result);
                }
                break;
            case 2:
                verifyOtaFileList(context, json);
                break;
            default:
                break;
        }
    }

    /**
     * An existing file is left untouched, including its contents; an IOException is caught so one
     * failure does not stop the remaining files.
     */
    private void createFileIfAbsent(File localFile) {
        if (localFile.exists()) {
            L.d(TAG, "createFile() exist file " + localFile.getAbsolutePath());
        } else {
            try {
                boolean createSuccess = localFile.createNewFile();
                if (createSuccess) {
                    L.d(TAG, "createFile() create new file " + localFile.getAbsolutePath());
                }
            } catch (IOException e) {
                L.e(TAG, e);
            }
        }
    }

    /**
     * The name is resolved inside the OTA directory and deleted only if it stays inside it and
     * exists; the delete result is not checked.
     */
    private void deleteOtaFile(String otaFileName) {
        File otaDir = getOtaDir();
        File file = new File(otaDir, otaFileName);
        if (isInOtaDir(otaDir, file) && file.exists()) {
            file.delete();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * stops a sibling such as "/data/ota2/x" from matching base "/data/ota", and the directory
     * itself is rejected because its own path lacks the trailing separator.
     */
    private static boolean isInOtaDir(File otaDir, File file) {
        try {
            String base = otaDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            L.e(TAG, e);
            return false;
        }
    }

    /**
     * Example: swid "app1", curVersion "3", otaVersion "4" deletes "app1.3.req" and every file
     * whose name starts with "app1.4" and does not end in ".req". Only the .req path is built
     * directly; the others come from listing the directory.
     */
    private void deleteOtaFilesForVersion(String swid, String curVersion, String otaVersion) {
        File otaDir = getOtaDir();
        File reqFile = new File(otaDir, swid + "." + curVersion + ".req");
        if (reqFile.exists()) {
            reqFile.delete();
        }
        File[] binFiles = otaDir.listFiles((dir, name) -> name.startsWith(swid + "." + otaVersion)
                && !name.endsWith(".req"));
        if (binFiles != null) {
            for (File binFile : binFiles) {
                binFile.delete();
            }
        }
    }

    /**
     * Each suffix triggers a separate directory listing; a null listing, for instance when the
     * directory cannot be read, is skipped.
     */
    private void deleteOtaFilesWithSuffix(String... suffixes) {
        File otaDir = getOtaDir();
        for (String suffix : suffixes) {
            File[] files = otaDir.listFiles((dir, name) -> name.endsWith(suffix));
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.delete()) {
                        L.d(TAG, String.format("deleteFile() delete exist %s file %s", suffix, file.getAbsolutePath()));
                    }
                }
            }
        }
    }

    /**
     * Keeps the input order, one converted entry per update.
     */
    private List<OtaUpdateData> toOtaUpdateDataList(List<CheckUpdateOtaUpdateData> dataList) {
        List<OtaUpdateData> otaDataList = new ArrayList<>(dataList.size());
        for (CheckUpdateOtaUpdateData otaData : dataList) {
            otaDataList.add(toOtaUpdateData(otaData));
        }
        return otaDataList;
    }

    /**
     * Removes matching items from the list passed in and returns a copy of what is left; null or
     * empty input returns null. An update is removed when some local file ending in "bin" parses
     * to the same software id (case-insensitive) with a version at least as high: a local app1
     * version 5 removes a remote app1 version 5 but keeps version 6.
     */
    private List<CheckUpdateOtaUpdateData> filterOutLocalBinFiles(List<CheckUpdateOtaUpdateData> remoteUpdateList) {
        if (remoteUpdateList != null && remoteUpdateList.size() > 0) {
            File otaDir = getOtaDir();
            Iterator<CheckUpdateOtaUpdateData> iterator = remoteUpdateList.iterator();
            while (iterator.hasNext()) {
                CheckUpdateOtaUpdateData remoteUpdateData = iterator.next();
                // The directory is listed again for each remote item, and the filter matches any
                // name ending in "bin", not only ".bin".
                File[] files = otaDir.listFiles((dir, name) -> name.endsWith("bin"));
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        try {
                            OtaLocalFileData localFileData = new OtaLocalFileData(file.getName());
                            if (localFileData.getSid().equalsIgnoreCase(remoteUpdateData.getSoftwareId()) && localFileData.getVersion() >= remoteUpdateData.getVersionCode()) {
                                iterator.remove();
                                L.d(TAG, String.format("verifyFilterBinFile() delete remoteData because has localFileData %s", localFileData));
                                break;
                            }
                        } catch (Exception e) {
                            L.e(TAG, e);
                        }
                    }
                }
            }
            return new ArrayList<>(remoteUpdateList);
        }
        return null;
    }

    /**
     * Field-by-field copy into the car message type; note that md5 receives the MD5 file's name
     * and package the package file's name, not file contents.
     */
    private OtaUpdateData toOtaUpdateData(CheckUpdateOtaUpdateData data) {
        OtaUpdateData updateData = new OtaUpdateData();
        updateData.setSid(data.getSoftwareId());
        updateData.setVc(data.getVersionCode());
        updateData.setVcDesc(data.getVersionCodeDesc());
        updateData.setVcTitle(data.getPkgTitle());
        updateData.setVcDetail(data.getDetail());
        updateData.setIsFullDist(data.getIsFullDist());
        updateData.setName(data.getName());
        updateData.setSize(data.getPkgSize());
        updateData.setPackage(data.getDownloadPkgName());
        updateData.setIcon(data.getDownloadIcoName());
        updateData.setMd5(data.getDownloadMd5Name());
        updateData.setCreateTime(data.getCreatedAt());
        updateData.setModifyTime(data.getUpdatedAt());
        return updateData;
    }

    /**
     * Report names have five dot-separated parts: "app1.3.4.succ.log" reports software "app1"
     * going from version 3 to 4 with success 1, and any fourth part other than "succ"
     * (case-insensitive) gives 0. The version parts go through Integer.parseInt.
     */
    private void uploadOtaUpdateReport(Context ctx, final String reportFileName, String filePath) {
        if (reportFileName.split("\\.").length != 5) { // not a report file name
            return;
        }
        String carHuid = SpUtil.getString(MainApplication.getInstance(), "SP_KEY_HUID", "");
        String[] paramSplit = reportFileName.split("\\.");
        String swid = paramSplit[0];
        int curVersion = Integer.parseInt(paramSplit[1]);
        int otaVersion = Integer.parseInt(paramSplit[2]);
        UpdateReport updateReport = new UpdateReport();
        UpdateReportRequest updateReportRequest = new UpdateReportRequest();
        UpdateReportRequest.UpdateReportData requestData = new UpdateReportRequest.UpdateReportData();
        requestData.setEcId(carHuid);
        requestData.setSoftwareId(swid);
        requestData.setPreVersionCode(curVersion);
        requestData.setProVersionCode(otaVersion);
        requestData.setIsSuccess("succ".equalsIgnoreCase(paramSplit[3]) ? 1 : 0);
        updateReportRequest.setData(requestData);
        updateReport.setBody(updateReportRequest);
        updateReport.setUploadFilePath(reportFileName, filePath);
        updateReport.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<UpdateReportResponse>() {
            // Failure leaves the report file in place, so a later uploadOtaLog can send it again.
            @Override
            public void onFailure(Throwable e, String msg) {

            }

            @Override
            public void onSuccess(UpdateReportResponse response, String msg) {
                // The file is deleted by its report name inside the OTA directory, not through the
                // filePath that was uploaded.
                deleteOtaFile(reportFileName);
            }
        });
        updateReport.post();
    }

    /**
     * On a sub thread, each entry's JSON is first stored in SpOtaUtil under its fileName;
     * getLocalOtaLogFiles later reads the fileLength and fileMd5 from there. The version cleanup
     * below splits fileName on dots and uses its first three parts.
     */
    private void verifyOtaFileList(Context context, JSONObject json) {
        CBThreadPoolExecutor.runOnSubThread(() -> {
            try {
                JSONArray jsonArray = json.optJSONArray("data");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String fileName = jsonObject.optString("fileName");
                        String filePath = jsonObject.optString("filePath");
                        int fileLength = jsonObject.optInt("fileLength");
                        String fileMd5 = jsonObject.optString("fileMd5");
                        File otaDir = getOtaDir();
                        // logFileInfo
                        SpOtaUtil.put(context, fileName, jsonObject.toString());
                        // A non-zero length means the file at filePath must exist inside the OTA
                        // directory and match fileMd5, or the entry is deleted by fileName and
                        // skipped; a length of 0 skips both checks and goes straight to cleanup
                        // and upload.
                        if (fileLength != 0) {
                            File file = new File(otaDir, filePath);
                            if (!isInOtaDir(otaDir, file) || !file.exists()) {
                                deleteOtaFile(fileName);
                                continue;
                            }
                            // A blank computed MD5 counts as a mismatch; otherwise the comparison
                            // ignores case, so upper- and lower-case hex both match.
                            String md5 = MD5Utils.getFileMD5(file);
                            if (TextUtils.isEmpty(md5) || !md5.equalsIgnoreCase(fileMd5)) {
                                deleteOtaFile(fileName);
                                continue;
                            }
                            deleteOtaFilesForVersion(fileName.split("\\.")[0], fileName.split("\\.")[1], fileName.split("\\.")[2]); // 有request文件自动删除request操作
                            // Cleanup happens even offline; only the report upload is skipped,
                            // leaving the .log for uploadOtaLog to send later.
                            if (!NetUtils.isOpenNetWork(context)) continue;
                            uploadOtaUpdateReport(context, fileName, otaDir + filePath);
                        } else {
                            deleteOtaFilesForVersion(fileName.split("\\.")[0], fileName.split("\\.")[1], fileName.split("\\.")[2]); // 有request文件自动删除request操作
                            if (!NetUtils.isOpenNetWork(context)) continue;
                            if (!isInOtaDir(otaDir, new File(otaDir, filePath))) continue;
                            uploadOtaUpdateReport(context, fileName, otaDir + filePath);
                        }
                    }
                }
            } catch (JSONException e) {
                L.e(TAG, e);
            }
        });
    }

    /**
     * All three files must exist, and the MD5 text read from the MD5 file must equal the server's
     * package MD5 exactly (case-sensitive). The package bytes themselves are not hashed here.
     */
    private boolean isDownloadedDataValid(CheckUpdateOtaUpdateData updateData) {
        File localPkgFile = getDownloadPkgFile(updateData);
        if (!localPkgFile.exists()) {
            L.w(TAG, "local ota update data pkgFile: " + localPkgFile.getAbsolutePath() + " not exist");
            return false;
        }
        File localIconFile = getDownloadIconFile(updateData);
        if (!localIconFile.exists()) {
            L.w(TAG, "local ota update data iconFile: " + localIconFile.getAbsolutePath() + " not exist");
            return false;
        }
        File localMd5File = getDownloadMd5File(updateData);
        if (!localMd5File.exists()) {
            L.w(TAG, "local ota update data md5File: " + localMd5File.getAbsolutePath() + " not exist");
            return false;
        }
        String md5 = OtaUtil.readMd5(localMd5File);
        return TextUtils.equals(md5, updateData.getPkgMd5());
    }

    /**
     * Returns null when there are no .log files. A log with no stored SpOtaUtil entry is neither
     * returned nor deleted, so it stays until a type-2 notification stores one. A stored
     * fileLength of 0 or a matching MD5 accepts the file, a mismatch deletes it, and bad JSON
     * skips it.
     */
    private List<File> getLocalOtaLogFiles() {
        File otaDir = getOtaDir();
        File[] logFiles = otaDir.listFiles((dir, name) -> name.endsWith(".log"));
        if (logFiles != null && logFiles.length > 0) {
            List<File> otaLogFiles = new ArrayList<>();
            for (File logFile : logFiles) {
                String otaInfo = SpOtaUtil.getString(MainApplication.getInstance(), logFile.getName(), "");
                if (!TextUtils.isEmpty(otaInfo)) {
                    L.d(TAG, "getLocalOtaLog() " + otaInfo);
                    try {
                        JSONObject otaInfoJson = new JSONObject(otaInfo);
                        int fileLength = otaInfoJson.getInt("fileLength");
                        String fileMd5 = otaInfoJson.getString("fileMd5");
                        if (fileLength == 0 || OtaUtil.verifyFileMd5(logFile, fileMd5)) {
                            otaLogFiles.add(logFile);
                        } else {
                            if (logFile.delete()) {
                                L.d(TAG, "getLocalOtaLog() delete file " + logFile.getAbsolutePath() + " md5: " + fileMd5);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return otaLogFiles;
        }
        return null;
    }
}
