/*
 * Looks up VM ROM update info, keeps the latest result in memory, and saves two ROM records as
 * JSON in shared preferences: the ROM being downloaded and the ROM already downloaded.
 * getRomUpdateInfo returns the cached result when one exists, or when the call is not forced and
 * three queries have already run. Otherwise it asks a registered RomDownLoadCallback or, if none
 * is set, posts a "rom" request to the server. In both cases a wrapping callback caches the answer
 * before passing it on. getDownloadingRomInfoBean prefers that cached answer over the saved
 * downloading record, and reset clears it along with the query counter.
 */
package net.fennora.sytaren.mirror.vm;

import android.text.TextUtils;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.RomDownloadHttp;
import net.fennora.sytaren.common.httpapi.request.RomDownloadRequest;
import net.fennora.sytaren.common.httpapi.response.RomDownloadResponse;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class RomDownLoadManager {

    /**
     * Every method has an empty default, so callers override only what they need; toVmRomInfo may
     * receive null when no update info is available.
     */
    public abstract static class Callback {
        public void toVmRomInfo(VMBridge.VmRomInfoBean vmRomInfoBean) {
        }
    }

    /**
     * When registered, this replaces the HTTP request as the source of ROM info; the
     * implementation must call the given callback with its result for the answer to be cached.
     */
    public interface RomDownLoadCallback {
        void getRomInfo(float currentRomVersion, float currentSdkVersion, Callback callback);
    }

    /**
     * Counts queries started, whether forced or not; once it reaches 3, unforced calls stop
     * querying until reset sets it back to 0.
     */
    private int checkTimes = 0;

    /**
     * In-memory copies of the two saved records, read from preferences on first access and written
     * through by the save methods.
     */
    private VMBridge.VmRomInfoBean downloadingRomInfo = null;
    private VMBridge.VmRomInfoBean downloadedRomInfo = null;

    /**
     * Last answer from a query; a null answer leaves it null, so the next call queries again
     * unless the counter limit applies.
     */
    private VMBridge.VmRomInfoBean vmRomInfo = null;

    private RomDownLoadCallback romDownLoadCallback = null;

    /**
     * Falls back to the saved downloading record only when no fetched info is cached; an empty
     * stored string leaves the field null, so preferences are read again on the next call.
     */
    public VMBridge.VmRomInfoBean getDownloadingRomInfoBean() {
        VMBridge.VmRomInfoBean tempRomInfo = vmRomInfo;

        if (tempRomInfo == null) {
            if (downloadingRomInfo == null) {
                final String jsonStr = SpUtil.getString(MainApplication.getInstance(), "vmos_downloading_rom_key", "");
                L.d("RomDownLoadManager", "getDownloadingRomInfo: vmos_downloading_rom_key ,jsonStr=" + jsonStr);
                if (!TextUtils.isEmpty(jsonStr)) {
                    downloadingRomInfo = GsonUtils.fromJson(jsonStr, VMBridge.VmRomInfoBean.class);
                }
            }
            L.d("RomDownLoadManager", "getSavedDownloadingRomInfo: " + downloadingRomInfo);
            tempRomInfo = downloadingRomInfo;
        }
        return tempRomInfo;
    }

    public void getRomUpdateInfo(final boolean goForce, final float currentRomVersion, final Callback callback) {
        L.d("RomDownLoadManager", "getRomUpdateInfo: force=" + goForce + " ,mCheckTimes=" + checkTimes);

        final float currentSdkVersion = VMBridge.getImpl().getVmSdkVersionCode();

        // For example, with checkTimes at 3, goForce false and no cached info, the caller
        // synchronously receives null and no query is made.
        if (vmRomInfo != null || (!goForce && checkTimes >= 3)) {
            L.d("RomDownLoadManager", "getRomUpdateInfo: mVmRomInfo=" + vmRomInfo);
            callback.toVmRomInfo(vmRomInfo);
        } else {
            // Wraps the caller's callback so every answer, including null, is stored in vmRomInfo
            // before being forwarded.
            Callback tempCallback = new Callback() {
                @Override
                public void toVmRomInfo(VMBridge.VmRomInfoBean vmRomInfoBean) {
                    L.d("RomDownLoadManager", "getRomUpdateInfo: romInfoBean=" + vmRomInfoBean);
                    vmRomInfo = vmRomInfoBean;
                    callback.toVmRomInfo(vmRomInfo);
                }
            };

            // The counter goes up when a query starts, so failed or empty queries also count
            // toward the limit of three.
            checkTimes++;

            if (romDownLoadCallback != null) {
                romDownLoadCallback.getRomInfo(currentRomVersion, currentSdkVersion, tempCallback);
            } else {
                L.d("RomDownLoadManager", "getRomServerInfo: localRomVersionCode=" + currentRomVersion + " ,sdkVersion=" + currentSdkVersion);

                RomDownloadRequest request = new RomDownloadRequest();
                request.setActionName("rom");

                RomDownloadRequest.Data data = new RomDownloadRequest.Data();
                // Both versions go out as float strings, e.g. 1.0f becomes "1.0".
                data.setVersionCode(String.valueOf(currentRomVersion));
                data.setSdkVersion(String.valueOf(currentSdkVersion));
                request.setData(data);
                RomDownloadHttp http = new RomDownloadHttp();
                http.setBody(request);
                http.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<RomDownloadResponse>() {
                    @Override
                    public void onFailure(Throwable error, String response) {
                        L.e("RomDownLoadManager", "getRomServerInfo: onFailure()->" + response);
                        super.onFailure(error, response);
                        // The error code is only available when the failure is a JSON response
                        // exception; every failure still ends by passing null, so the caller
                        // always gets an answer.
                        if (error instanceof HttpApiBase.JsonHttpResponseException) {
                            HttpApiBase.JsonHttpResponseException e = (HttpApiBase.JsonHttpResponseException) error;
                            L.e("RomDownLoadManager", "getRomServerInfo: onFailure()-> code=" + e.getCode() + " ,message=" + e.getMessage());
                        }
                        tempCallback.toVmRomInfo(null);
                    }

                    @Override
                    public void onSuccess(RomDownloadResponse response, String jsonString) {
                        L.d("RomDownLoadManager", "getRomServerInfo: onSuccess()->" + jsonString);

                        if (response == null) {
                            tempCallback.toVmRomInfo(null);
                            return;
                        }

                        RomDownloadResponse.RomUpdateInfoBean bean = response.getRomUpdateInfoBean();
                        L.d("RomDownLoadManager", "getRomServerInfo: RomUpdateInfoBean=" + bean);
                        VMBridge.VmRomInfoBean romInfoBean = null;
                        if (bean != null) {
                            // The server sends versionCode as a string, which is parsed to a float
                            // ("2.5" gives 2.5f), and forceUpdate is true only when it equals 1.
                            romInfoBean = new VMBridge.VmRomInfoBean(bean.getRomName(), bean.getRomPath(), bean.getCategory(),
                                    Float.parseFloat(bean.getVersionCode()), bean.getTotalBytes(), bean.getForceUpdate() == 1,
                                    bean.getMd5Num(), bean.getDescription());
                        }
                        tempCallback.toVmRomInfo(romInfoBean);
                    }
                });
                http.post();
            }
        }
    }

    /**
     * The private constructor leaves getInstance as the only way to reach the shared instance.
     */
    private RomDownLoadManager() {
    }

    public static RomDownLoadManager getInstance() {
        return RomDownLoadManagerHolder.instance;
    }

    /**
     * Clears only the fetched info and the counter, so the next unforced getRomUpdateInfo queries
     * again; the saved records are left as they are.
     */
    void reset() {
        vmRomInfo = null;
        checkTimes = 0;
    }

    /**
     * Uses the same lazy load as the downloading record, with its own preference key.
     */
    public VMBridge.VmRomInfoBean getSavedDownloadedRomInfo() {
        if (downloadedRomInfo == null) {
            final String jsonStr = SpUtil.getString(MainApplication.getInstance(), "vmos_downloaded_rom_key", "");
            L.d("RomDownLoadManager", "getSavedDownloadedRomInfo: vmos_downloaded_rom_key ,jsonStr=" + jsonStr);
            if (!TextUtils.isEmpty(jsonStr)) {
                downloadedRomInfo = GsonUtils.fromJson(jsonStr, VMBridge.VmRomInfoBean.class);
            }
        }
        L.d("RomDownLoadManager", "getSavedDownloadedRomInfo: " + downloadedRomInfo);
        return downloadedRomInfo;
    }

    public void saveDownloadedRomInfo(VMBridge.VmRomInfoBean romInfoBean) {
        // Skips the write only when the same non-null object is already held; passing null writes
        // an empty string, which the getter reads as no record.
        if (downloadedRomInfo == romInfoBean && downloadedRomInfo != null) {
            return;
        }
        downloadedRomInfo = romInfoBean;

        String jsonStr;
        if (romInfoBean != null) {
            jsonStr = GsonUtils.toJson(downloadedRomInfo);
        } else {
            jsonStr = "";
        }
        SpUtil.put(MainApplication.getInstance(), "vmos_downloaded_rom_key", jsonStr);

        L.d("RomDownLoadManager", "saveDownloadedRomInfo: vmos_downloaded_rom_key ,jsonStr=" + jsonStr);
    }

    /**
     * Mirrors saveDownloadedRomInfo for the downloading record and its key.
     */
    public void saveDownloadingRomInfo(VMBridge.VmRomInfoBean romInfoBean) {
        if (downloadingRomInfo == romInfoBean && downloadingRomInfo != null) {
            return;
        }
        downloadingRomInfo = romInfoBean;

        String jsonStr;
        if (romInfoBean != null) {
            jsonStr = GsonUtils.toJson(downloadingRomInfo);
        } else {
            jsonStr = "";
        }
        SpUtil.put(MainApplication.getInstance(), "vmos_downloading_rom_key", jsonStr);

        L.d("RomDownLoadManager", "saveDownloadingRomInfo: vmos_downloading_rom_key ,jsonStr=" + jsonStr);
    }

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * creates the instance exactly once.
     */
    private static class RomDownLoadManagerHolder {
        private static final RomDownLoadManager instance = new RomDownLoadManager();
    }

    /**
     * Passing null makes later queries go back to the HTTP request.
     */
    public void setRomDownLoadCallback(RomDownLoadCallback callback) {
        romDownLoadCallback = callback;
        L.d("RomDownLoadManager", "setRomDownLoadCallback: " + romDownLoadCallback);
    }
}
