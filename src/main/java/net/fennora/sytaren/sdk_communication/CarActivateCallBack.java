/*
 * Handles car-activation requests from the connected car. If an outer callback has been set, each
 * request is forwarded to it on the main thread. Otherwise the request becomes a Runnable started
 * on a new worker thread. Each Runnable URL-encodes a query string, calls SAELicenseHelper, parses
 * the reply into a CertInfo and queues a matching P2C result command on the shared PXCForCar,
 * which must be set through setPxcForCar before that path is used. While no license website is
 * configured and no auto-test license session is active, a Runnable re-queues itself each second
 * for a bounded number of passes.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.CrashReport;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CHECK_CAR_UUID_RESULT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CHECK_SN_RESULT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_REGISTER_CAR_UUID_RESULT;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class CarActivateCallBack implements ICarActivateCallBack {

    /**
     * When non-null, every request is forwarded here and none of the local Runnables is started.
     */
    private ICarActivateCallBack mOuterCallback;
    /**
     * Receives every result command the Runnables build. Its mPxcCallback also gets the status
     * code on download and register failures.
     */
    private PXCForCar mPXCForCar;

    /**
     * Encodes query values as UTF-8 form data, so spaces become + and reserved characters become
     * percent escapes.
     */
    private static String encode(String param) throws UnsupportedEncodingException {
        return URLEncoder.encode(param, StandardCharsets.UTF_8.name());
    }

    void setPxcForCar(PXCForCar pxcForCar) {
        this.mPXCForCar = pxcForCar;
    }

    /**
     * A non-null callback takes over all later requests, and null brings back the local network
     * path.
     */
    void setOuterActivateCallback(ICarActivateCallBack carActivateCallback) {
        L.ps("CarActivateCallBack", "setOuterActivateCallback");
        this.mOuterCallback = carActivateCallback;
    }

    /**
     * The outer callback receives the original arguments on the main thread. The local check runs
     * on a new thread because it does network I/O.
     */
    @Override
    public void onReceiveCheckCarUuid(String channel, String deviceId, String password,
                                      String mSpecial) {
        if (mOuterCallback != null) {
            CBThreadPoolExecutor.runOnMainThread(() -> mOuterCallback.onReceiveCheckCarUuid(channel, deviceId, password, mSpecial));
        } else {
            CBThreadPoolExecutor.runOnNewSubThread(new CheckCarUuidRunnable(mPXCForCar, channel, deviceId,
                    password, mSpecial));
        }
    }

    /**
     * Follows the same dispatch rule as onReceiveCheckCarUuid, and appVersionName is passed
     * through as the registration version.
     */
    @Override
    public void onReceiveRegisterCarUuid(String channel, String deviceId, String password, String mSpecial,
                                         String appVersionName) {
        if (mOuterCallback != null) {
            CBThreadPoolExecutor.runOnMainThread(() -> mOuterCallback.onReceiveRegisterCarUuid(channel, deviceId, password, mSpecial, appVersionName));
        } else {
            CBThreadPoolExecutor.runOnNewSubThread(new RegisterCarUuidRunnable(mPXCForCar, channel, deviceId,
                    password, mSpecial, appVersionName));
        }
    }

    /**
     * Follows the same dispatch rule, and sn is passed through to the license download query.
     */
    @Override
    public void onReceiveDownloadCarUuidLicense(String channel, String deviceId, String password, String mSpecial,
                                                String appVersionName, String sn) {
        if (mOuterCallback != null) {
            CBThreadPoolExecutor.runOnMainThread(() -> mOuterCallback.onReceiveDownloadCarUuidLicense(channel, deviceId, password, mSpecial, appVersionName, sn));
        } else {
            CBThreadPoolExecutor.runOnNewSubThread(new DownloadCarUuidLicenseRunnable(mPXCForCar, channel,
                    deviceId, password, mSpecial, appVersionName, sn));
        }
    }

    /**
     * Follows the same dispatch rule, with mSpecial used as the client_set value of the serial
     * check.
     */
    @Override
    public void onReceiveCheckSn(String mSpecial, String sn) {
        if (mOuterCallback != null) {
            CBThreadPoolExecutor.runOnMainThread(() -> mOuterCallback.onReceiveCheckSn(mSpecial, sn));
        } else {
            CBThreadPoolExecutor.runOnNewSubThread(new CheckSNRunnable(mPXCForCar, mSpecial, sn));
        }
    }

    /**
     * Checks a serial number online with cmd=onlinecheck and answers with ECP_P2C_CHECK_SN_RESULT.
     * A run that gets no server verdict and is not re-queued still queues a result: error -100
     * with OK set true, or -101 from the catch.
     */
    private static class CheckSNRunnable implements Runnable {

        private final Context context = MainApplication.getInstance();
        private final PXCForCar mPxcForCar;
        private final String clientSet;
        private final String sn;
        /**
         * This budget is decremented only on passes where the network is up. Starting from 5,
         * passes one to five go on. A sixth pass reads 0, skips the request and falls through to
         * the -100 result, so the wait lasts about five seconds at most.
         */
        private int maxWait = 5;

        public CheckSNRunnable(PXCForCar pxcForCar, String clientSet, String sn) {
            this.mPxcForCar = pxcForCar;
            this.clientSet = clientSet;
            this.sn = sn;
        }

        @Override
        public void run() {
            try {
                // The && short-circuits, so with no network maxWait is left untouched and the run
                // goes straight to the -100 result.
                if (isOpenNetwork(context) && maxWait-- > 0) {
                    // An empty website lets the request go ahead only while auto-test is connected
                    // with license testing enabled. Otherwise this same Runnable is queued again
                    // after 1000 ms and returns.
                    if (TextUtils.isEmpty(SAELicenseHelper.SAE_WEBSITE())) {
                        PXCForAutoTest pxcForAutoTest = PXCService.getInstance(context).getPXCForAutoTest();
                        if (!pxcForAutoTest.isConnecting() || !pxcForAutoTest.isEnableSaeLicenseTest()) {
                            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this, 1000);
                            return;
                        }

                    }
                    // Each value is encoded on its own before formatting, so an & or = inside a
                    // value cannot split the query.
                    String param = String.format("cmd=onlinecheck&client_set=%s&sn=%s" +
                                    "&conn_phone_imei=%s&conn_phone_model=%s",
                            encode(clientSet),
                            encode(sn),
                            encode(AppUtil.getImei(context)),
                            encode(Build.MODEL));
                    String resp = SAELicenseHelper.getHttpResponseDirectly(param);
                    // An empty reply, a null CertInfo or a null status all leave this block
                    // without returning, so they also end in the -100 "Network Not Available"
                    // result below.
                    if (TextUtils.isEmpty(resp)) {
                        L.e("CarActivateCallBack", "certInfo is null");
                    } else {
                        L.e("CarActivateCallBack", "onlinecheck resp:" + resp);
                        SAELicenseHelper.CertInfo certInfo = SAELicenseHelper.getCertInfo(resp);
                        if (certInfo != null) {
                            ECP_P2C_CHECK_SN_RESULT result = new ECP_P2C_CHECK_SN_RESULT(context);
                            result.setSN(sn);
                            if (certInfo.status != null) {
                                MobclickAgent.onAction(NewMotion.ECP_C2P_SAE_LICENSE, "CHECK_SN-" + certInfo.status);
                                result.setInfo(certInfo.setInfo);
                                // Only "1" counts as success. Any other status is parsed as the
                                // error code, and a non-numeric one throws NumberFormatException,
                                // which ends in the -101 branch.
                                switch (certInfo.status) {
                                    case "1"://激活成功
                                        result.setOK(true);
                                        result.setErrCode(0);
                                        result.setErrMessage("");
                                        mPxcForCar.addSendCmdIfConnected(result);
                                        return;
                                    default:
                                        result.setOK(false);
                                        result.setErrCode(Integer.parseInt(certInfo.status));
                                        result.setErrMessage(certInfo.Data);
                                        mPxcForCar.addSendCmdIfConnected(result);
                                        return;
                                }
                            }
                        } else {
                            L.e("CarActivateCallBack", "certInfo.status is null");
                        }
                    }
                }
                ECP_P2C_CHECK_SN_RESULT result = new ECP_P2C_CHECK_SN_RESULT(context);
                result.setOK(true);
                result.setSN(sn);
                result.setErrCode(Integer.parseInt("-100"));
                result.setErrMessage("Network Not Available");
                mPxcForCar.addSendCmdIfConnected(result);
                MobclickAgent.onAction(NewMotion.ECP_C2P_SAE_LICENSE, "CHECK_SN--100");
            } catch (Throwable t) {
                L.e("CarActivateCallBack", t);
                ECP_P2C_CHECK_SN_RESULT result = new ECP_P2C_CHECK_SN_RESULT(context);
                result.setOK(true);
                result.setSN(sn);
                result.setErrCode(Integer.parseInt("-101"));
                result.setErrMessage(t.getMessage());
                mPxcForCar.addSendCmdIfConnected(result);
                CrashReport.postCatchedException(t);
                MobclickAgent.onAction(NewMotion.ECP_C2P_SAE_LICENSE, "CHECK_SN-" + t.getMessage());
            }
        }
    }

    /**
     * Downloads the license for a hardware id with cmd=downloadcert and answers with
     * ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT. On status "1" the result carries the license text
     * taken from CertInfo.Data.
     */
    private static class DownloadCarUuidLicenseRunnable implements Runnable {

        private final Context context = MainApplication.getInstance();
        private final PXCForCar mPxcForCar;
        private final String hardwareId;
        private final String password;
        private final String clientSet;
        private final String versionName;
        private final String sn;
        /**
         * Uses the same five-pass budget and network short-circuit as CheckSNRunnable. When it
         * runs out, no result is sent, only the DOWNLOAD--100 event.
         */
        private int maxWait = 5;

        public DownloadCarUuidLicenseRunnable(PXCForCar pxcForCar, String channel, String deviceId,
                                              String password, String clientSet, String versionName,
                                              String sn) {
            this.mPxcForCar = pxcForCar;
            // Joins channel and device id with a dot, so channel "A1" and device "77" give
            // "A1.77".
            this.hardwareId = channel + "." + deviceId;
            this.password = password;
            this.clientSet = clientSet;
            this.versionName = versionName;
            this.sn = sn;
        }

        @Override
        public void run() {
            try {
                if (isOpenNetwork(context) && maxWait-- > 0) {
                    // Uses the same website and auto-test gate as the serial check, re-queuing
                    // itself after 1000 ms.
                    if (TextUtils.isEmpty(SAELicenseHelper.SAE_WEBSITE())) {
                        PXCForAutoTest pxcForAutoTest = PXCService.getInstance(context).getPXCForAutoTest();
                        if (!pxcForAutoTest.isConnecting() || !pxcForAutoTest.isEnableSaeLicenseTest()) {
                            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this, 1000);
                            return;
                        }
                    }
                    String encodePwd = encode(password);
                    String encodeSpecial = encode(clientSet);
                    // The serial is normalised before encoding, so "ab-12-cd" is sent as "AB12CD".
                    // A null sn throws here and ends in the -101 branch.
                    String param = String.format("cmd=downloadcert&" +
                                    "hardware_id=%s&password=%s&" +
                                    "client_set=%s&version=%s&sn=%s", encode(hardwareId), encodePwd, encodeSpecial, encode(versionName), encode(sn.replace("-", "").toUpperCase()));
                    String resp = SAELicenseHelper.getHttpResponseDirectly(param);
                    // An empty reply, a null CertInfo or a null status leave this block with no
                    // result queued, and only the DOWNLOAD--100 analytics event records them.
                    if (TextUtils.isEmpty(resp)) {
                        L.e("CarActivateCallBack", "certInfo is null");
                    } else {
                        L.e("CarActivateCallBack", "downloadcert resp:" + resp);
                        SAELicenseHelper.CertInfo certInfo = SAELicenseHelper.getCertInfo(resp);
                        if (certInfo != null) {
                            ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT result = new ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT(context);
                            result.setHardwareId(hardwareId);
                            if (certInfo.status != null) {
                                MobclickAgent.onAction(NewMotion.ECP_C2P_SAE_LICENSE, "DOWNLOAD-" + certInfo.status);
                                result.setInfo(certInfo.setInfo);
                                switch (certInfo.status) {
                                    case "1"://激活成功
                                        result.setOK(true);
                                        result.setErrCode(0);
                                        result.setErrMessage("");
                                        result.setLicense(certInfo.Data);
                                        mPxcForCar.addSendCmdIfConnected(result);
                                        return;
                                    default:
                                        result.setOK(false);
                                        result.setErrCode(Integer.parseInt(certInfo.status));
                                        result.setErrMessage(certInfo.Data);
                                        mPxcForCar.addSendCmdIfConnected(result);
                                        // The failure status also goes to the PXCForCar callback,
                                        // after the result command has been queued.
                                        mPxcForCar.mPxcCallback.onActivateResultCode(certInfo.status);
                                        return;
                                }
                            }
                        } else {
                            L.e("CarActivateCallBack", "certInfo.status is null");
                        }
                    }
                }
                MobclickAgent.onAction(NewMotion.ECP_C2P_SAE_LICENSE, "DOWNLOAD--100");
            } catch (Throwable throwable) {
                L.e("CarActivateCallBack", throwable);
                // An IOException queues no result for the car. Every other Throwable, such as
                // NumberFormatException from a non-numeric status, queues error -101 with OK
                // false.
                if (!(throwable instanceof IOException)) {
                    ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT result = new ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT(context);
                    result.setOK(false);
                    result.setHardwareId(hardwareId);
                    result.setErrCode(Integer.parseInt("-101"));
                    result.setErrMessage(throwable.getMessage());
                    mPxcForCar.addSendCmdIfConnected(result);
                }
                MobclickAgent.onAction(NewMotion.ECP_C2P_SAE_LICENSE, "DOWNLOAD-" + throwable.getMessage());
                CrashReport.postCatchedException(throwable);
            }
        }
    }

    /**
     * Registers a hardware id with cmd=reg. Once that reply parses, it sends
     * cmd=getalllicensecount for the channel and uses the count reply only to build the result's
     * message text.
     */
    private static class RegisterCarUuidRunnable implements Runnable {

        private final Context context = MainApplication.getInstance();
        private final PXCForCar mPxcForCar;
        private final String hardwareId;
        private final String password;
        private final String clientSet;
        private final String versionName;
        /**
         * Stored on its own because the count query sends it as model_id.
         */
        private final String channel;
        private int maxWait = 5;

        public RegisterCarUuidRunnable(PXCForCar pxcForCar, String channel, String deviceId,
                                       String password, String clientSet, String versionName) {
            this.mPxcForCar = pxcForCar;
            this.hardwareId = channel + "." + deviceId;
            this.password = password;
            this.clientSet = clientSet;
            this.versionName = versionName;
            this.channel = channel;
        }

        @Override
        public void run() {
            try {
                // Uses the same five-pass budget and auto-test gate as the other Runnables.
                // Running out leads only to the REGISTER--100 event.
                if (isOpenNetwork(context) && maxWait-- > 0) {
                    if (TextUtils.isEmpty(SAELicenseHelper.SAE_WEBSITE())) {
                        PXCForAutoTest pxcForAutoTest = PXCService.getInstance(context).getPXCForAutoTest();
                        if (!pxcForAutoTest.isConnecting() || !pxcForAutoTest.isEnableSaeLicenseTest()) {
                            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this, 1000);
                            return;
                        }

                    }
                    String encodedHardwareId = encode(hardwareId);
                    String encodedPassword = encode(password);
                    String encodedSpecial = encode(clientSet);
                    String encodedAppVersionName = encode(versionName);
                    String encodedImei = encode(AppUtil.getImei(context));
                    // The encoded IMEI built above is reused by the count query as reg_phone_imei.
                    String param = String.format("cmd=reg&" +
                                    "hardware_id=%s&password=%s&client_set=%s&" +
                                    "version=%s&reg_phone_imei=%s", encodedHardwareId, encodedPassword,
                            encodedSpecial, encodedAppVersionName, encodedImei);
                    String resp = SAELicenseHelper.getHttpResponseDirectly(param);
                    if (!TextUtils.isEmpty(resp)) {
                        L.e("CarActivateCallBack", "reg resp:" + resp);
                        SAELicenseHelper.CertInfo certInfo = SAELicenseHelper.getCertInfo(resp);
                        if (certInfo != null) {
                            //查询模块剩余数量
                            resp = SAELicenseHelper.getHttpResponseDirectly(String.format("cmd=getalllicensecount&" +
                                            "reg_phone_imei=%s&model_id=%s", encodedImei,
                                    encode(channel)));
                            // The count reply is parsed without an emptiness check. Its result
                            // never changes the registration status, only the message.
                            L.e("CarActivateCallBack", "getalllicensecount resp:" + resp);
                            SAELicenseHelper.CertInfo modelNumInfo = SAELicenseHelper.getCertInfo(resp);

                            ECP_P2C_REGISTER_CAR_UUID_RESULT result = new
                                    ECP_P2C_REGISTER_CAR_UUID_RESULT(context);
                            result.setHardwareId(hardwareId);
                            if (certInfo.status != null) {
                                MobclickAgent.onAction(NewMotion.ECP_C2P_SAE_LICENSE, "REGISTER-" + certInfo.status);
                                switch (certInfo.status) {
                                    case "1"://激活成功
                                        result.setOK(true);
                                        result.setErrCode(0);
                                        result.setInfo(certInfo.setInfo);
                                        if (modelNumInfo != null) {
                                            // For a successful count reply, Data shaped like
                                            // "key:value" gives just the value, so "left:12"
                                            // becomes "12". Any other shape, such as "a:b:c",
                                            // gives "status Data". A failed count status also
                                            // gives "status Data". A null modelNumInfo or null
                                            // Data leaves the message unset.
                                            if ("1".equalsIgnoreCase(modelNumInfo.status)) {
                                                if (modelNumInfo.Data != null) {
                                                    String[] split = modelNumInfo.Data.split(":");
                                                    if (split.length == 2) {
                                                        result.setErrMessage(split[1]);
                                                    } else {
                                                        result.setErrMessage(modelNumInfo.status + " " + modelNumInfo.Data);
                                                    }
                                                }
                                            } else {
                                                result.setErrMessage(modelNumInfo.status + " " + modelNumInfo.Data);
                                            }
                                        }
                                        // The license text comes from the registration reply, not
                                        // from the count reply.
                                        result.setLicense(certInfo.Data);
                                        mPxcForCar.addSendCmdIfConnected(result);
                                        return;
                                    default:
                                        result.setOK(false);
                                        result.setErrCode(Integer.parseInt(certInfo.status));
                                        String errMessage = certInfo.Data;
                                        if (modelNumInfo != null) {
                                            // Appends the count status and data on new lines after
                                            // the server's own error text. With modelNumInfo null,
                                            // only certInfo.Data is sent.
                                            errMessage += "\nstatus:" + modelNumInfo.status + "\n" + modelNumInfo.Data;
                                        }
                                        result.setErrMessage(errMessage);
                                        mPxcForCar.addSendCmdIfConnected(result);
                                        // Reports the failure status to the PXCForCar callback
                                        // after the result has been queued.
                                        mPxcForCar.mPxcCallback.onActivateResultCode(certInfo.status);
                                        return;
                                }
                            } else {
                                L.e("CarActivateCallBack", "certInfo.status is null");
                            }
                        } else {
                            L.e("CarActivateCallBack", "certInfo is null");
                        }
                    }
                }
                MobclickAgent.onAction(NewMotion.ECP_C2P_SAE_LICENSE, "REGISTER--100");
            } catch (Throwable throwable) {
                L.e("CarActivateCallBack", throwable);
                // As in the download path, an IOException sends nothing to the car and any other
                // Throwable sends -101.
                if (!(throwable instanceof IOException)) {
                    ECP_P2C_REGISTER_CAR_UUID_RESULT result = new
                            ECP_P2C_REGISTER_CAR_UUID_RESULT(context);
                    result.setOK(false);
                    result.setHardwareId(hardwareId);
                    result.setErrCode(Integer.parseInt("-101"));
                    result.setErrMessage(throwable.getMessage());
                    mPxcForCar.addSendCmdIfConnected(result);
                }
                MobclickAgent.onAction(NewMotion.ECP_C2P_SAE_LICENSE, "REGISTER-" + throwable.getMessage());
                CrashReport.postCatchedException(throwable);
            }
        }
    }

    /**
     * The single network check shared by all four Runnables.
     */
    private static boolean isOpenNetwork(Context context) {
        return NetUtils.isOpenNetWork(context);
    }

    /**
     * Checks activation status with cmd=checkstatus and answers with
     * ECP_P2C_CHECK_CAR_UUID_RESULT. It sends no analytics events, and it ends each status case
     * with break rather than return.
     */
    private static class CheckCarUuidRunnable implements Runnable {

        private final Context context = MainApplication.getInstance();
        private final PXCForCar mPxcForCar;
        private final String hardwareId;
        private final String password;
        private final String clientSet;
        private int maxWait = 5;

        public CheckCarUuidRunnable(PXCForCar pxcForCar, String channel, String deviceId, String password, String clientSet) {
            this.mPxcForCar = pxcForCar;
            this.hardwareId = channel + "." + deviceId;
            this.password = password;
            this.clientSet = clientSet;
        }

        @Override
        public void run() {
            try {

                // No network, no attempts left, an empty reply, a null CertInfo or a null status
                // each end the run without queuing a result.
                if (isOpenNetwork(context) && maxWait-- > 0) {

                    if (TextUtils.isEmpty(SAELicenseHelper.SAE_WEBSITE())) {
                        PXCForAutoTest pxcForAutoTest = PXCService.getInstance(context).getPXCForAutoTest();
                        if (!pxcForAutoTest.isConnecting() || !pxcForAutoTest.isEnableSaeLicenseTest()) {
                            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(this, 1000);
                            return;
                        }
                    }
                    String encodeHardwareId = encode(hardwareId);
                    String encodePwd = encode(password);
                    String encodeSpecial = encode(clientSet);
                    String param = String.format("cmd=checkstatus&" +
                            "hardware_id=%s&password=%s&client_set=%s", encodeHardwareId, encodePwd, encodeSpecial);
                    String resp = SAELicenseHelper.getHttpResponseDirectly(param);
                    if (!TextUtils.isEmpty(resp)) {
                        L.e("CarActivateCallBack", "checkstatus resp:" + resp);
                        SAELicenseHelper.CertInfo certInfo = SAELicenseHelper.getCertInfo(resp);
                        if (certInfo != null) {
                            ECP_P2C_CHECK_CAR_UUID_RESULT result = new ECP_P2C_CHECK_CAR_UUID_RESULT(context);
                            result.setHardwareId(hardwareId);
                            // Info is set before the status is checked, so it goes out with
                            // failure codes as well as success.
                            result.setInfo(certInfo.setInfo);
                            if (certInfo.status != null) {
                                switch (certInfo.status) {
                                    case "1"://激活成功
                                        result.setOK(true);
                                        result.setErrCode(0);
                                        result.setErrMessage("");
                                        mPxcForCar.addSendCmdIfConnected(result);
                                        break;
                                    default:
                                        result.setOK(false);
                                        // A non-numeric status throws here and reaches the catch,
                                        // which queues -101.
                                        result.setErrCode(Integer.parseInt(certInfo.status));
                                        result.setErrMessage(certInfo.Data);
                                        mPxcForCar.addSendCmdIfConnected(result);
                                        break;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                L.e("CarActivateCallBack", throwable);
                // An IOException skips the reply, while any other Throwable queues a -101 result
                // before the crash report.
                if (!(throwable instanceof IOException)) {
                    ECP_P2C_CHECK_CAR_UUID_RESULT result = new ECP_P2C_CHECK_CAR_UUID_RESULT(context);
                    result.setOK(false);
                    result.setHardwareId(hardwareId);
                    result.setErrCode(Integer.parseInt("-101"));
                    result.setErrMessage(throwable.getMessage());
                    mPxcForCar.addSendCmdIfConnected(result);
                }
                CrashReport.postCatchedException(throwable);
            }
        }
    }
}
