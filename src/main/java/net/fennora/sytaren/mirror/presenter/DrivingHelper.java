/*
 * Keeps the list of apps allowed while driving in the virtual-machine space and answers whether a
 * given app is missing from it. The singleton loads the last saved list and channel when first
 * used. It refreshes the list over HTTP when the virtual machine is enabled, and on success
 * rewrites both the stored JSON and the in-memory list. isShowTwinSpaceDriving reads only the
 * in-memory list, so until a request succeeds it answers from the saved copy.
 */
package net.fennora.sytaren.mirror.presenter;

import android.text.TextUtils;

import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.api.DrivingAppListHttp;
import net.fennora.sytaren.common.httpapi.request.DrivingRequest;
import net.fennora.sytaren.common.httpapi.response.DrivingAppListResponse;
import net.fennora.sytaren.common.httpapi.response.WhiteAndBlackAppListResponse;
import net.fennora.sytaren.layer.VirtualMachineLayer;
import net.fennora.sytaren.mirror.vm.VmWhiteAppListHelper;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>驾驶白名单应用缓存及管理器</p>
 */
public class DrivingHelper {
    /**
     * sp存储驾驶白名单应用的key名
     */
    private static final String PREFS_KEY_DRIVING_WHITE_APP_LIST = "sp_key_driving_white_list";

    /**
     * 日志Tag
     */
    private static final String TAG = "VmDrivingHelper";

    /**
     * 静态内部类持有单例
     */
    private static class VmDrivingHelperHolder {
        /**
         * The JVM initialises this holder class once, on the first getInstance call, so only one
         * instance is created even when the first calls are concurrent.
         */
        private static final DrivingHelper INSTANCE = new DrivingHelper();
    }

    /**
     * 驾驶白名单应用缓存
     */
    private List<VMBridge.InstallAppInfo> cachedWhiteAppList = null;

    /**
     * Channel read from ChannelUtil's cache in the constructor; requests made with an explicit
     * channel are skipped when it matches this value.
     */
    private String cacheChannel;

    /**
     * 返回单例对象
     */
    public static DrivingHelper getInstance() {
        return VmDrivingHelperHolder.INSTANCE;
    }


    /**
     * 返回缓存的驾驶白名单应用列表
     *
     * @return 缓存中的驾驶白名单应用列表
     */
    public List<VMBridge.InstallAppInfo> getCacheDrivingWhiteAppList() {
        return cachedWhiteAppList;
    }

    /**
     * 获取驾驶白名单应用，没有EcChannel
     */
    public void getDrivingWhiteAppList() {
        String linkChannel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
        // Passes false, so a request is sent whenever the virtual machine is enabled, whatever the
        // cached channel is.
        refreshWhiteAppList(linkChannel, false);
    }

    /**
     * 获取驾驶白名单应用，渠道与缓存渠道相同时不请求
     */
    public void getDrivingWhiteAppList(String channel) {
        // Passes true: a channel equal to cacheChannel, including both being null, skips the
        // request.
        refreshWhiteAppList(channel, true);
    }

    private DrivingHelper() {
        cacheChannel = ChannelUtil.getCachedLinkChannel();
        String cacheDrivingAppListJson = SpUtil.getString(MainApplication.getInstance(), PREFS_KEY_DRIVING_WHITE_APP_LIST, null);
        L.d(TAG, "init() mCacheChannel: " + cacheChannel + ", cacheJson: " + cacheDrivingAppListJson);
        // With nothing saved, the cache stays null, and isShowTwinSpaceDriving treats that like an
        // empty list.
        if (!TextUtils.isEmpty(cacheDrivingAppListJson)) {
            cachedWhiteAppList = VmWhiteAppListHelper.convert(cacheDrivingAppListJson);
        }
    }

    private void refreshWhiteAppList(String channel, boolean withEcChannel) {
        L.d(TAG, "getDrivingWhiteAppList() withEcChannel:" + withEcChannel + ", channel: " + channel + ", mCacheChannel: " + cacheChannel);
        // When the virtual machine is disabled, nothing is requested and the cache is left as it
        // is.
        if (VMBridge.getImpl().enableVm()) {
            if (withEcChannel) {
                if (TextUtils.equals(channel, cacheChannel)) {
                    return;
                }
            }
            requestWhiteAppList();
        }
    }

    private void requestWhiteAppList() {
        L.d(TAG, "requestDrivingWhiteAppList");
        DrivingAppListHttp drivingAppListHttp = new DrivingAppListHttp();
        DrivingRequest drivingRequest = new DrivingRequest();
        drivingRequest.setActionName("driving_apps");
        drivingAppListHttp.setBody(drivingRequest);
        drivingAppListHttp.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<DrivingAppListResponse>() {

            @Override
            public void onSuccess(DrivingAppListResponse response, String msg) {
                L.d(TAG, "onSuccess: " + msg);
                List<WhiteAndBlackAppListResponse.AppListBean> appList = null;
                if (response != null) {
                    appList = response.getAppList();
                }
                String jsonString;
                // Each entry is rebuilt as a JSON object under nine snake_case keys. The array
                // string is then saved and turned into InstallAppInfo objects by
                // VmWhiteAppListHelper.
                if (appList != null && appList.size() > 0) {
                    JSONArray arrays = new JSONArray();
                    for (WhiteAndBlackAppListResponse.AppListBean bean : appList) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("app_name", bean.getAppName());
                            jsonObject.put("package_name", bean.getPackageName());
                            jsonObject.put("category", bean.getCategory());
                            jsonObject.put("official_web", bean.getOfficialWeb());
                            jsonObject.put("icon_path", bean.getIconPath());
                            jsonObject.put("app_download_path", bean.getAppDownloadPath());
                            jsonObject.put("software_category", bean.getSoftwareCategory());
                            jsonObject.put("sort_index", bean.getSortIndex());
                            jsonObject.put("import_from", bean.getImportFrom());
                            arrays.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    jsonString = arrays.toString();
                } else {
                    // A null response or an empty list stores null, replacing any list saved
                    // before.
                    jsonString = null;
                }

                // Saved before the field is updated, so the next construction of DrivingHelper
                // starts from the same data.
                SpUtil.put(MainApplication.getInstance(), PREFS_KEY_DRIVING_WHITE_APP_LIST, jsonString);
                cachedWhiteAppList = VmWhiteAppListHelper.convert(jsonString);
            }

            @Override
            public void onFailure(Throwable error, String msg) {
                // On failure, the saved and cached lists are left unchanged.
                L.d(TAG, "onFailure: " + msg);
                super.onFailure(error, msg);
            }
        });
        drivingAppListHttp.post();
    }

    /**
     * 检测appPackageName 是否在虚拟机白名单里面
     *
     * @param appPackageName 包名，为空时取虚拟机图层当前显示的应用包名
     * @return true:白名单不包含, false:白名单包含
     */
    public boolean isShowTwinSpaceDriving(String appPackageName) {
        L.d(TAG, "isShowTwinSpaceDriving packageName :" + appPackageName);
        String appNamePackage;
        // An empty argument means the app currently shown in the layer tagged
        // "VirtualMachineLayer"; if that layer or its shown package is missing, the answer is
        // false.
        if (TextUtils.isEmpty(appPackageName)) {
            Layer virtualMachineLayer = LayerManager.get().findLayerByTag("VirtualMachineLayer");
            if (virtualMachineLayer == null) {
                L.e(TAG, "isShowTwinSpaceDriving This virtualMachineLayer does not add LayerManager");
                return false;
            }
            appNamePackage = ((VirtualMachineLayer) virtualMachineLayer).getShowAppPackageName();
            if (TextUtils.isEmpty(appNamePackage)) {
                L.e(TAG, "isShowTwinSpaceDriving This virtualMachineLayer AppPackageName is null");
                return false;
            }
        } else {
            appNamePackage = appPackageName;
        }
        List<VMBridge.InstallAppInfo> drivingAppList = DrivingHelper.getInstance().getCacheDrivingWhiteAppList();
        // With no list at all, every package counts as missing, so the method returns true.
        if (drivingAppList == null || drivingAppList.isEmpty()) {
            L.e(TAG, "isShowTwinSpaceDriving getCacheDrivingWhiteAppList is null,All apps are unavailable");
            return true;
        }
        L.d(TAG, "isShowTwinSpaceDriving drivingAppList: size=" + drivingAppList.size() + "\n" + drivingAppList);
        for (VMBridge.InstallAppInfo appInfoList : drivingAppList) {
            // Exact, case-sensitive package match: with a list of "a.b" and "c.d", asking for
            // "c.d" returns false and asking for "e.f" returns true.
            if (appInfoList.packageName.equals(appNamePackage)) {
                L.d(TAG, "isShowTwinSpaceDriving appInfoList AppPackageName:" + appNamePackage);
                return false;
            }
        }
        L.d(TAG, "isShowTwinSpaceDriving AppPackageName:" + appNamePackage);
        return true;
    }

    /**
     * Channel updates take the channel-checked path, so receiving the cached channel again sends
     * no request.
     */
    public void onReceiveChannel(String channel) {
        L.d(TAG, "onReceiveChannel: " + channel);
        getDrivingWhiteAppList(channel);
    }

}
