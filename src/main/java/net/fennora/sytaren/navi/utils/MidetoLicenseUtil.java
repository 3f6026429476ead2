/*
 * Uploads motorcycle terminal binding records to the server through GaoDeBindingInfoHttp and keeps
 * two SharedPreferences entries. One is a string of already-uploaded codes, used to skip repeats.
 * The other is a JSON list of MotoUpdateInfo tasks whose upload failed. uploadBindingInfo queues a
 * task when uploadDevice reports failure. Each constructor call replays the queue on the shared
 * thread pool, and RemoveUpdateTask drops every task that then succeeds. getBindingInfo and
 * reportNoCount send one-off requests that build the same body apart from the first formatData
 * argument.
 */
package net.fennora.sytaren.navi.utils;

import android.app.Application;
import android.content.Context;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.entity.EcMotoAuthUser;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.api.GaoDeBindingInfoHttp;
import net.fennora.sytaren.common.httpapi.request.GaoDeBindingInfoRequest;
import net.fennora.sytaren.common.httpapi.response.GaoDeBindingInfoResponse;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.model.MotoUpdateInfo;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 上传摩托车端绑定信息，上传失败的任务保存下来，下次创建时重新上传
 */
class MidetoLicenseUtil {

    /**
     * Used as the log tag for every L.d call in this class, including those in the nested
     * callbacks.
     */
    private static final String TAG = "MidetoLicenseUtil";
    /**
     * This key holds the concatenated "deviceId-terminalID-escortTerminalID-userId;" codes of
     * uploads that succeeded. It is read as one string and matched by substring.
     */
    private static final String MIDETO_BINDING_SP_TABLE = "MidetoLicenseUtil";
    /**
     * This key holds the JSON array of MotoUpdateInfo records still waiting to be uploaded.
     */
    private static final String MOTO_UPDATE_TASK = "ec_moto_update_task";

    MidetoLicenseUtil() {
        // Each new instance starts one background pass over the queued tasks. The caller does not
        // wait for it, and it may overlap with uploads started on this instance.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(new UploadRunnable());
    }

    /**
     * 摩托车端绑定上传数据的逻辑，失败时保存为待上传任务
     *
     * @param motoAuthUser     用户信息
     * @param deviceID         设备ID
     * @param terminalID       终端ID
     * @param deviceName       设备名称
     * @param escortTerminalID 第三方终端ID
     */
    void uploadBindingInfo(EcMotoAuthUser motoAuthUser, String deviceID, String terminalID, String deviceName, String escortTerminalID) {
        uploadDevice(deviceID, terminalID, escortTerminalID, motoAuthUser.getUserId(), motoAuthUser.getNickName(), deviceName, new AMapLicenseUtil.OnResultCallBack() {
            @Override
            public void onFailure(int errorCode, String message) {
                Application app = MainApplication.getInstance();
                // The queue is reread on every failure rather than cached, so tasks queued by
                // earlier failures are kept.
                String tasksResult = SpUtil.getString(app, MOTO_UPDATE_TASK, "");
                List<MotoUpdateInfo> updateInfoList = GsonUtils.parseArray(tasksResult, MotoUpdateInfo.class);
                MotoUpdateInfo currentInfo = new MotoUpdateInfo(deviceID, terminalID, motoAuthUser.getUserId(), deviceName, escortTerminalID, motoAuthUser.getNickName());
                // When parseArray yields null for the stored string, the failed task is not
                // written anywhere.
                if (updateInfoList != null) {
                    // Duplicate detection relies on MotoUpdateInfo.equals, so a repeated failure
                    // for the same record does not grow the list.
                    if (!updateInfoList.contains(currentInfo)) {
                        updateInfoList.add(currentInfo);
                    }
                    SpUtil.put(app, MOTO_UPDATE_TASK, GsonUtils.toJson(updateInfoList));
                }
            }

            @Override
            public void onSuccess() {
                L.d(TAG, "uploadBindingSuccessInfo onSuccess");
            }
        });
    }

    /**
     * Asks the server how this motorcycle terminal stands with the map licence: bind_status 1 when
     * it is already bound, otherwise available_count activations are left for this account.
     */
    void getBindingInfo(EcMotoAuthUser motoAuthUser, String deviceID, String terminalID, String deviceName,
                        String escortTerminalID, BaseJsonHttpResponseListener<GaoDeBindingInfoResponse> listener) {
        GaoDeBindingInfoHttp http = new GaoDeBindingInfoHttp();
        GaoDeBindingInfoRequest request = new GaoDeBindingInfoRequest();
        // The "query" action goes to the same endpoint as "bind" and "no_count". The caller's
        // listener receives the response directly.
        request.formatData("query", deviceID, terminalID, escortTerminalID, motoAuthUser.getUserId(),
                motoAuthUser.getNickName(), deviceName);
        http.setBody(request);
        http.setOnJsonHttpResponseListener(listener);
        http.post();
    }

    /**
     * Tells the server that binding failed because the account has no activations left (AMap
     * answered code 3). Only logged; nothing is retried.
     */
    void reportNoCount(EcMotoAuthUser motoAuthUser, String deviceID, String terminalID, String deviceName,
                       String escortTerminalID) {
        GaoDeBindingInfoHttp http = new GaoDeBindingInfoHttp();
        GaoDeBindingInfoRequest request = new GaoDeBindingInfoRequest();
        request.formatData("no_count", deviceID, terminalID, escortTerminalID, motoAuthUser.getUserId(),
                motoAuthUser.getNickName(), deviceName);
        http.setBody(request);
        // This listener only logs. No state is stored and no caller is notified either way.
        http.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<GaoDeBindingInfoResponse>() {
            @Override
            public void onSuccess(GaoDeBindingInfoResponse response, String originResp) {
                L.d(TAG, "reportNoCount response = " + originResp);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                L.d(TAG, "reportNoCount onFailure = " + content);
            }
        });
        http.post();
    }

    /**
     * 上传绑定数据，已上传过的记录不再重复上传
     *
     * @param deviceId         设备ID
     * @param terminalID       终端ID
     * @param escortTerminalID 第三方终端ID
     * @param userId           用户Id
     * @param nickName         昵称
     * @param deviceName       设备名称
     * @param callBack         回调
     */
    private static void uploadDevice(String deviceId, String terminalID, String escortTerminalID, String userId,
                                     String nickName, String deviceName, final AMapLicenseUtil.OnResultCallBack callBack) {
        final Context context = MainApplication.getInstance();
        // For example, deviceId D1, terminalID T1, escortTerminalID E1 and userId U1 give
        // "D1-T1-E1-U1;". The trailing semicolon separates entries in the stored string.
        final String code = String.format("%s-%s-%s-%s;", deviceId, terminalID, escortTerminalID, userId);
        final String codes = SpUtil.getString(context, MIDETO_BINDING_SP_TABLE, "");
        // The network check runs before the duplicate check. Offline, even a code that is already
        // recorded is reported as failure -1, and through uploadBindingInfo the task is queued
        // anyway.
        if (!NetUtils.isOpenNetWork(context)) {
            callBack.onFailure(-1, context.getString(R.string.im_network_error));
            L.d(TAG, "uploadDevice no net");
            return;
        }
        // A substring test on the joined string. A code counts as uploaded if it appears anywhere
        // in the stored record.
        if (codes.contains(code)) {
            callBack.onSuccess();
            L.d(TAG, "already upload codes = " + codes + ",code = " + code);
            return;
        }
        GaoDeBindingInfoHttp http = new GaoDeBindingInfoHttp();
        GaoDeBindingInfoRequest request = new GaoDeBindingInfoRequest();
        request.formatData("bind", deviceId, terminalID, escortTerminalID, userId, nickName, deviceName);
        http.setBody(request);
        http.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<GaoDeBindingInfoResponse>() {
            @Override
            public void onSuccess(GaoDeBindingInfoResponse response, String originResp) {
                L.d(TAG, "bind response = " + originResp);
                // The code is appended to the string read at the start of this call. The result is
                // written back whole and replaces whatever is stored under the key.
                final String newRecord = String.format("%s%s", codes, code);
                SpUtil.put(context, MIDETO_BINDING_SP_TABLE, newRecord);
                callBack.onSuccess();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                L.d(TAG, "uploadDevice onFailures = " + content);
                // The HTTP failure content is forwarded with the fixed error code -1, the same
                // code used for the offline case.
                callBack.onFailure(-1, content);
            }
        });
        http.post();
    }

    /**
     * 说明:上传成功后从待上传任务中移除
     */
    private static class RemoveUpdateTask implements AMapLicenseUtil.OnResultCallBack {
        /**
         * The record this callback was created for. It is matched against the stored list by
         * equals when removed.
         */
        private final MotoUpdateInfo updateInfo;

        public RemoveUpdateTask(MotoUpdateInfo updateInfo) {
            this.updateInfo = updateInfo;
        }

        @Override
        public void onSuccess() {
            Application app = MainApplication.getInstance();
            String tasksResult = SpUtil.getString(app, MOTO_UPDATE_TASK, "");
            List<MotoUpdateInfo> updateInfoList = GsonUtils.parseArray(tasksResult, MotoUpdateInfo.class);
            // The list is reread after the upload succeeds, so removal works on the current queue
            // rather than the one iterated in UploadRunnable.
            updateInfoList.remove(updateInfo);
            String data = GsonUtils.toJson(updateInfoList);
            SpUtil.put(app, MOTO_UPDATE_TASK, data);
            L.d(TAG, "need upload data = " + data);
        }

        /**
         * A failed retry leaves the task in the queue for the next MidetoLicenseUtil instance.
         */
        @Override
        public void onFailure(int errorCode, String message) {
        }
    }

    /**
     * 说明:上传失败任务运行
     */
    private static class UploadRunnable implements Runnable {
        @Override
        public void run() {
            Context context = MainApplication.getInstance();
            String tasksResult = SpUtil.getString(context, MOTO_UPDATE_TASK, "");
            List<MotoUpdateInfo> updateInfoList = GsonUtils.parseArray(tasksResult, MotoUpdateInfo.class);
            // When the stored string parses to null, there is nothing to retry and the pass ends.
            if (updateInfoList == null) {
                return;
            }
            for (MotoUpdateInfo info : updateInfoList) {
                // Null entries in the parsed list are skipped and left in storage.
                if (info == null) {
                    continue;
                }
                // Each task is resent through uploadDevice, so already-recorded codes succeed at
                // once and are removed from the queue without a request.
                uploadDevice(info.getDeviceID(), info.getTerminalID(), info.getChannel(),
                        info.getUserId(), info.getNickName(), info.getDeviceName(), new RemoveUpdateTask(info));
            }
        }
    }
}
