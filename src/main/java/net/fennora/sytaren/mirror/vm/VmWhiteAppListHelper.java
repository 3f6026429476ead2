/*
 * Keeps a single shared cache of the VM white list, the VM black list and an "only from white
 * list" flag, loaded from an HTTP response or restored from shared preferences. Each successful
 * fetch does three things: it pushes the lists into the VM bridge as limit lists, saves them as
 * JSON under fixed preference keys, and rebuilds the in-memory lists by parsing that saved JSON
 * back through convert. init must run first to restore the caches and the channel that
 * fetchWhiteAppList compares against. A separate pre-install package list is loaded lazily, either
 * from preferences or from the default config, and is saved again whenever an entry is removed.
 */
package net.fennora.sytaren.mirror.vm;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.httpapi.BaseJsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.api.WhiteAppListHttp;
import net.fennora.sytaren.common.httpapi.response.WhiteAndBlackAppListResponse;
import net.fennora.sytaren.common.utils.CheckAppTypeUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields that the HTTP listeners write to, and it is reached through
 * getInstance.
 */
public class VmWhiteAppListHelper {
    private static final String TAG = "VmWhiteAppListHelper";

    /**
     * volatile is needed for the double-checked locking in getInstance, so that another thread
     * never sees a partly built instance.
     */
    private static volatile VmWhiteAppListHelper instance;
    /**
     * Stays null until init finds a non-empty saved list or a fetch succeeds. The channel-less
     * fetch uses null to decide whether it must wait for the network.
     */
    List<VMBridge.InstallAppInfo> cacheWhiteAppList;
    /**
     * Starts empty rather than null, so getmCacheBlackAppList has a list to return before anything
     * loads. convert never returns null, so later assignments keep it non-null.
     */
    List<VMBridge.InstallAppInfo> cacheBlackAppList=new ArrayList<>();
    /**
     * Becomes true only when the saved or fetched config has app_config_open equal to "1". It is
     * otherwise false, including on fetch failure paths.
     */
    boolean cacheOnlyFromWhiteList;
    /**
     * Channel the caches were last loaded for. The channel-driven fetch skips the request entirely
     * when the requested channel equals this.
     */
    String cacheChannel;

    /**
     * Filled lazily by getPreInstallAppList. A copy-on-write list lets callers iterate the
     * returned list while removePreInstallApp changes it.
     */
    private CopyOnWriteArrayList<String> preInstallList = null;
    /**
     * Only used to supply the default pre-install JSON when no saved pre-install list exists.
     */
    private VmWhiteListConfig whiteListConfig;

    private VmWhiteAppListHelper() {
        whiteListConfig = createDefaultConfig();
    }

    private VmWhiteListConfig createDefaultConfig() {
        CommonVmWhiteListConfig config = new CommonVmWhiteListConfig();
        L.d(TAG, "getDefaultVmWhiteListConfig: " + config.getTag());
        return config;
    }

    /**
     * Turns the chosen response list into name and package pairs and hands them to the VM bridge.
     * Both a null list and an empty list clear that VM list by passing null, never an empty list;
     * for example, a black list of two beans sends a list of size two, while a black list of zero
     * beans sends null.
     */
    static void writeVmLimitList(WhiteAndBlackAppListResponse response, boolean isWhiteAppList) {
        List<WhiteAndBlackAppListResponse.AppListBean> list=null;
        if (isWhiteAppList){
            list=response.getAppList();
        }else{
            list=response.getBlackAppList();
        }
        if (list != null) {
            ArrayList<VMBridge.VmAppLimitInfo> vmAppLimitInfos = new ArrayList<>();
            for (WhiteAndBlackAppListResponse.AppListBean info : list) {
                vmAppLimitInfos.add(new VMBridge.VmAppLimitInfo(info.getAppName(), info.getPackageName()));
            }
            boolean isSetVmLimitResponse;
            // Returns early so that the log below is only written when a non-empty list was sent.
            if (vmAppLimitInfos.size() == 0) {
                if (isWhiteAppList) {
                    VMBridge.getImpl().setVmLimitWhiteList(null);
                } else {
                    VMBridge.getImpl().setVmLimitBlackList(null);
                }
                return;
            }

            if (isWhiteAppList) {
                isSetVmLimitResponse=VMBridge.getImpl().setVmLimitWhiteList(vmAppLimitInfos);
            } else {
                isSetVmLimitResponse=VMBridge.getImpl().setVmLimitBlackList(vmAppLimitInfos);
            }
            L.d(TAG, "writeVmWhiteApp2TwinSpace setVmLimitWhiteList size:" + vmAppLimitInfos.size()+" ,isSetVmLimitResponse:"+isSetVmLimitResponse+"   "+"isWhiteAppList:"+isWhiteAppList);
        } else {
            if (isWhiteAppList){
                VMBridge.getImpl().setVmLimitWhiteList(null);
            }else{
                VMBridge.getImpl().setVmLimitBlackList(null);
            }
            L.d(TAG, "writeVmWhiteApp2TwinSpace:"+isWhiteAppList);
        }
    }


    //获取黑名单
    static String toBlackAppJson(WhiteAndBlackAppListResponse whiteAndBlackAppListResponse) {

        JSONArray array = null;
        if (whiteAndBlackAppListResponse != null) {
            List<WhiteAndBlackAppListResponse.AppListBean> blackAppList = whiteAndBlackAppListResponse.getBlackAppList();
            if (blackAppList != null && blackAppList.size() > 0) {
                array = new JSONArray();
                for (WhiteAndBlackAppListResponse.AppListBean blackApp : blackAppList) {
                    JSONObject object;
                    try {
                        object = new JSONObject();
                        object.put("app_name", blackApp.getAppName());
                        object.put("package_name", blackApp.getPackageName());
                        object.put("category", blackApp.getCategory());
                        object.put("official_web", blackApp.getOfficialWeb());
                        object.put("icon_path", blackApp.getIconPath());
                        object.put("app_download_path", blackApp.getAppDownloadPath());
                        object.put("software_category", blackApp.getSoftwareCategory());
                        object.put("sort_index", blackApp.getSortIndex());
                        object.put("import_from", blackApp.getImportFrom());
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return array == null ? null : array.toString();

    }
    /**
     * Wraps only the app_config_open value, so "1" becomes {"app_config_open":"1"}, the form
     * parseOnlyFromWhiteList reads back. A null or empty value returns null instead of an object.
     */
    static String toAppConfigJson(WhiteAndBlackAppListResponse whiteAndBlackAppListResponse) {
        String appConfig=null;
        if (whiteAndBlackAppListResponse != null) {
            appConfig = whiteAndBlackAppListResponse.getApp_config_open();
            if (!TextUtils.isEmpty(appConfig)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("app_config_open", appConfig);
                } catch (Exception e) {
                    L.e(TAG, e.toString());
                }
                return jsonObject.toString();

            }
        }
        return null;

    }

    /**
     * Mirrors toBlackAppJson for getAppList, writing the same nine keys that convert later reads.
     */
    static String toWhiteAppJson(WhiteAndBlackAppListResponse whiteAndBlackAppListResponse) {
        JSONArray array = null;
        if (whiteAndBlackAppListResponse != null) {
            List<WhiteAndBlackAppListResponse.AppListBean> whiteAppList = whiteAndBlackAppListResponse.getAppList();
            if (whiteAppList != null && whiteAppList.size() > 0) {
                array = new JSONArray();
                for (WhiteAndBlackAppListResponse.AppListBean whiteApp : whiteAppList) {
                    JSONObject object;
                    try {
                        object = new JSONObject();
                        object.put("app_name", whiteApp.getAppName());
                        object.put("package_name", whiteApp.getPackageName());
                        object.put("category", whiteApp.getCategory());
                        object.put("official_web", whiteApp.getOfficialWeb());
                        object.put("icon_path", whiteApp.getIconPath());
                        object.put("app_download_path", whiteApp.getAppDownloadPath());
                        object.put("software_category", whiteApp.getSoftwareCategory());
                        object.put("sort_index", whiteApp.getSortIndex());
                        object.put("import_from", whiteApp.getImportFrom());
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }


        }

        return array == null ? null : array.toString();
    }

    /**
     * Chooses one of three paths: channel-driven refetch, first fetch with no cache, or answer
     * from cache then refresh. When the VM bridge reports the VM as disabled, it returns before
     * any request and the callback is never invoked.
     */
    private void fetchWhiteAppList(String channel, boolean withEcChannel, OnGetWhiteAppListCallback callback) {
        L.d(TAG, "getWhiteAppList() withEcChannel:" + withEcChannel + ", channel: " + channel + ", mCacheChannel: " + cacheChannel);
        if (!VMBridge.getImpl().enableVm()) {
            L.e(TAG, "getWhiteAppList skip when not support vm ");
            return;
        }

        // With a channel, a request is made only when the channel differs from cacheChannel. When
        // they match, nothing runs and the callback is not called.
        if (withEcChannel) {
            if (!TextUtils.equals(channel, cacheChannel)) {
                boolean deleteWhiteAppListCache = true;
                WhiteAppListHttp whiteAppListHttp = new WhiteAppListHttp();
                whiteAppListHttp.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<WhiteAndBlackAppListResponse>() {
                    @Override
                    public void onFailure(Throwable error, String json) {
                        super.onFailure(error, json);
                        // Failure reports whatever is cached, possibly null, and always passes
                        // false rather than the cached flag.
                        if (callback != null) {
                            callback.onGetWhiteAppList(cacheWhiteAppList, false);
                        }
                    }

                    @Override
                    public void onSuccess(WhiteAndBlackAppListResponse response, String json) {
                        if (deleteWhiteAppListCache) {
                            // The stored channel comes from ChannelUtil's cached link channel, not
                            // from the channel argument. A later call only skips the request if
                            // those two agree.
                            cacheChannel = ChannelUtil.getCachedLinkChannel();
                        }

                        // The black list is always pushed to the VM. The white list is pushed only
                        // when app_config_open is "1"; otherwise the VM white list is not touched
                        // by this response.
                        writeVmLimitList(response, false);
                        if ("1".equals(response.getApp_config_open())){
                            writeVmLimitList(response, true);
                        }
                        String whiteJson = toWhiteAppJson(response);
                        L.d(TAG, "json:" + whiteJson);
                        String blackJson = toBlackAppJson(response);

                        // Saves first and then rebuilds the caches by parsing the saved JSON. The
                        // in-memory lists therefore match what init would restore, including
                        // dropping duplicate packages.
                        SpUtil.put(MainApplication.getInstance(), "sp_key_white_list_2", whiteJson);
                        SpUtil.put(MainApplication.getInstance(), "sp_key_black_list_1", blackJson);
                        cacheWhiteAppList = convert(whiteJson);
                        cacheBlackAppList = convert(blackJson);
                        String configJson = toAppConfigJson(response);
                        SpUtil.put(MainApplication.getInstance(), "sp_key_white_list_config_2", configJson);
                        // The flag is derived from the saved config JSON, so a null config gives
                        // false.
                        cacheOnlyFromWhiteList = parseOnlyFromWhiteList(configJson);
                        if (callback != null) {
                            callback.onGetWhiteAppList(cacheWhiteAppList, cacheOnlyFromWhiteList);
                        }
                    }
                });
                whiteAppListHttp.post();
            }
        } else {
            // No cached white list yet, so the caller waits for the network result.
            if (cacheWhiteAppList == null) {
                WhiteAppListHttp whiteAppListHttp = new WhiteAppListHttp();
                whiteAppListHttp.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<WhiteAndBlackAppListResponse>() {
                    @Override
                    public void onFailure(Throwable error, String json) {
                        super.onFailure(error, json);
                        if (callback != null) {
                            callback.onGetWhiteAppList(cacheWhiteAppList, false);
                        }
                    }

                    @Override
                    public void onSuccess(WhiteAndBlackAppListResponse response, String json) {
                        boolean deleteWhiteAppListCache = false;
                        if (deleteWhiteAppListCache) {
                            cacheChannel = ChannelUtil.getCachedLinkChannel();
                        }

                        writeVmLimitList(response, false);
                        if ("1".equals(response.getApp_config_open())){
                            writeVmLimitList(response, true);
                        }

                        String whiteJson = toWhiteAppJson(response);
                        L.d(TAG, "json:" + whiteJson);
                        String blackJson = toBlackAppJson(response);
                        SpUtil.put(MainApplication.getInstance(), "sp_key_white_list_2", whiteJson);
                        SpUtil.put(MainApplication.getInstance(), "sp_key_black_list_1", blackJson);
                        cacheWhiteAppList = convert(whiteJson);
                        cacheBlackAppList = convert(blackJson);
                        String configJson = toAppConfigJson(response);
                        SpUtil.put(MainApplication.getInstance(), "sp_key_white_list_config_2", configJson);
                        cacheOnlyFromWhiteList = parseOnlyFromWhiteList(configJson);
                        if (callback != null) {
                            callback.onGetWhiteAppList(cacheWhiteAppList, cacheOnlyFromWhiteList);
                        }
                    }
                });
                whiteAppListHttp.post();
            } else {
                // A cache exists, so the callback gets it at once, and a background request then
                // refreshes preferences and the VM lists. That refresh does not update the
                // in-memory fields, so its data only reaches the cache on the next init.
                if (callback != null) {
                    callback.onGetWhiteAppList(cacheWhiteAppList, cacheOnlyFromWhiteList);
                }
                L.d(TAG, "updateCache()");
                WhiteAppListHttp whiteAppListHttp = new WhiteAppListHttp();
                whiteAppListHttp.setOnJsonHttpResponseListener(new BaseJsonHttpResponseListener<WhiteAndBlackAppListResponse>() {
                    @Override
                    public void onFailure(Throwable error, String json) {
                        // A failed background refresh leaves preferences and the VM lists as they
                        // were and calls nothing else.
                        super.onFailure(error, json);
                    }

                    @Override
                    public void onSuccess(WhiteAndBlackAppListResponse response, String json) {

                        String appJson = toWhiteAppJson(response);
                        SpUtil.put(MainApplication.getInstance(), "sp_key_white_list_2", appJson);
                        String configJson = toAppConfigJson(response);
                        SpUtil.put(MainApplication.getInstance(), "sp_key_white_list_config_2", configJson);
                        String  blackJson= toBlackAppJson(response);
                        SpUtil.put(MainApplication.getInstance(), "sp_key_black_list_1", blackJson);

                        // The same two VM writes as the other paths are made here in the other
                        // order. Each call sets an independent list.
                        if ("1".equals(response.getApp_config_open())){
                            writeVmLimitList(response, true);
                        }

                        writeVmLimitList(response, false);
                    }
                });
                whiteAppListHttp.post();
            }
        }
    }

    /**
     * Null, empty or unparsable input, or a missing or empty app_config_open, all give false. Only
     * the exact string "1" gives true, so {"app_config_open":"0"} yields false.
     */
    private static boolean parseOnlyFromWhiteList(String configJson) {
        boolean defaultValue = false;
        try {
            if (configJson != null && configJson.length() > 0) {
                JSONObject config = new JSONObject(configJson);
                String app_config_open = config.optString("app_config_open");
                if (TextUtils.isEmpty(app_config_open)) {
                    return defaultValue;
                }
                return app_config_open.equals("1");
            }
        } catch (Exception e) {
            L.e(TAG, e.toString());
        }
        return defaultValue;
    }

    /**
     * Collects package_name from each array element that is a JSON object, keeping array order. A
     * missing key adds "", and null, empty or malformed input returns an empty list.
     */
    public static List<String> converList(String json) {
        List<VMBridge.InstallAppInfo> installAppInfos = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            if (json != null && json.length() > 0) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        String pkg = object.optString("package_name");
                        boolean alreadyIn = false;
                        for (VMBridge.InstallAppInfo installApp : installAppInfos) {
                            if (TextUtils.equals(installApp.packageName, pkg)) {
                                alreadyIn = true;
                                break;
                            }
                        }
                        if (alreadyIn) {
                            L.e(TAG, "convert: alreadyIn, continue: package_name=" + pkg);
                            continue;
                        }
                        names.add(pkg);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Builds InstallAppInfo objects from a JSON array, keeping the first entry for each
     * package_name. For example, two entries both naming the same package produce one result.
     * Missing string keys become "" and a missing sort_index becomes 0. The result is never null.
     */
    public static List<VMBridge.InstallAppInfo> convert(String json) {
        List<VMBridge.InstallAppInfo> installAppInfos = new ArrayList<>();
        try {
            if (json != null && json.length() > 0) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        String pkg = object.optString("package_name");
                        boolean alreadyIn = false;
                        // A linear scan per entry, so the duplicate check grows quadratically with
                        // list size.
                        for (VMBridge.InstallAppInfo installApp : installAppInfos) {
                            if (TextUtils.equals(installApp.packageName, pkg)) {
                                alreadyIn = true;
                                break;
                            }
                        }
                        if (alreadyIn) {
                            L.e(TAG, "convert: alreadyIn, continue: package_name=" + pkg);
                            continue;
                        }
                        VMBridge.InstallAppInfo installApp = new VMBridge.InstallAppInfo(
                                object.optString("app_name"),
                                pkg,
                                0,
                                "",
                                5,
                                object.optString("icon_path"),
                                object.optString("app_download_path"),
                                object.optString("official_web"),
                                convertType(object.optString("category"), object.optString("software_category"), object.optString("import_from")),
                                0L,
                                object.optInt("sort_index"));
                        installAppInfos.add(installApp);
                        String importFrom = object.optString("import_from");
                        L.d(TAG, "convert->" + pkg + ", category: " + object.optString("category") + ", import_from: " + importFrom);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return installAppInfos;
    }

    /**
     * Picks a base value from softwareCategory alone; category and importFrom do not affect the
     * result. For example, "tools" gives 16516 | 0x400 = 17540, and an unknown or null value gives
     * 16512 | 0x400 = 17536.
     */
    public static int convertType(String category, String softwareCategory, String importFrom) {
        // category type by software category, combined with the VM flag 0x400
        int catType = 16512;
        if ("tools".equals(softwareCategory)) {
            catType = 16516;
        } else if ("map".equals(softwareCategory)) {
            catType = 16520;
        } else if ("music".equals(softwareCategory)) {
            catType = 16513;
        } else if ("news".equals(softwareCategory)) {
            catType = 16528;
        } else if ("video".equals(softwareCategory)) {
            catType = 16514;
        } else if ("game".equals(softwareCategory)) {
            catType = 16544;
        }
        return catType | 0x400;
    }

    /**
     * Double-checked locking: the unlocked check avoids synchronizing on every call, and the
     * second check stops two threads that both saw null from each creating an instance.
     */
    public static VmWhiteAppListHelper getInstance() {
        if (instance == null) {
            synchronized (VmWhiteAppListHelper.class) {
                if (instance == null) {
                    instance = new VmWhiteAppListHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Restores the three caches from preferences and records the current cached link channel. A
     * missing or empty saved value leaves that field as it is, for example keeping the empty black
     * list. CheckAppTypeUtil is asked about the "music" and "map" types here as well.
     */
    void init(Context context) {
        cacheChannel = ChannelUtil.getCachedLinkChannel();
        String cacheJson = SpUtil.getString(context, "sp_key_white_list_2", null);
        String cacheBlackJson = SpUtil.getString(context, "sp_key_black_list_1", null);
        String cacheConfig = SpUtil.getString(context, "sp_key_white_list_config_2", null);
        CheckAppTypeUtil.requestAppType("music");
        CheckAppTypeUtil.requestAppType("map");
        L.d(TAG, "init() mCacheChannel: " + cacheChannel + ", cacheJson: " + cacheJson+" , cacheConfig:"+cacheConfig+" , cacheBlackJson:"+cacheBlackJson);
        if (cacheJson != null && cacheJson.length() > 0) {
            cacheWhiteAppList = convert(cacheJson);
        }
        if (cacheConfig != null && cacheConfig.length() > 0) {
            cacheOnlyFromWhiteList = parseOnlyFromWhiteList(cacheConfig);
        }
        if (cacheBlackJson != null && cacheBlackJson.length() > 0) {
            cacheBlackAppList = convert(cacheBlackJson);
        }
    }

    /**
     * Channel-driven entry point: it fetches only when the channel differs from the stored one.
     */
    public void getWhiteAppList(String channel, OnGetWhiteAppListCallback callback) {
        fetchWhiteAppList(channel, true, callback);
    }

    /**
     * In this path the channel value is only logged; whether a request waits on the network
     * depends only on whether a white list is cached.
     */
    public void getWhiteAppList(OnGetWhiteAppListCallback callback) {
        fetchWhiteAppList(ChannelUtil.getLinkChannel(MainApplication.getInstance()), false, callback);
    }

    /**
     * Reflects the last init or successful foreground fetch. The background refresh does not
     * change it.
     */
    public boolean getCacheAppListOnlyFromWhiteList() {
        return cacheOnlyFromWhiteList;
    }





    /**
     * On failure the list may be null, when nothing was cached yet.
     */
    public interface OnGetWhiteAppListCallback {
        public void onGetWhiteAppList(List<VMBridge.InstallAppInfo> list, boolean onlyFromWhiteList);
    }

    /**
     * Reloads whenever the list is null or empty. Once every package has been removed, each call
     * re-reads the saved "[]" and returns an empty list again. The live list is returned, not a
     * copy.
     */
    public List<String> getPreInstallAppList() {
        if (preInstallList == null || preInstallList.isEmpty()) {
            preInstallList = new CopyOnWriteArrayList<String>();
            // The presence of the key, not its content, decides between saved data and defaults. A
            // saved empty array therefore never falls back to the defaults.
            if (SpUtil.contains(MainApplication.getInstance(), "sp_key_pre_install_list_2")) {
                String json = SpUtil.getString(MainApplication.getInstance(), "sp_key_pre_install_list_2", null);
                try {
                    if (json.length() > 0) {
                        JSONArray array = new JSONArray(json);
                        for (int i = 0; i < array.length(); i++) {
                            String pkg = array.optString(i);
                            if (pkg != null) {
                                preInstallList.add(pkg);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Defaults go through convert, so duplicate packages in the default JSON appear
                // only once.
                List<VMBridge.InstallAppInfo> installApps = convert(whiteListConfig.getDefaultPreInstallAppJson());
                for (VMBridge.InstallAppInfo installApp : installApps) {
                    preInstallList.add(installApp.packageName);
                }
            }
        }
        return preInstallList;
    }

    public void removePreInstallApp(String pkg) {
        // Nothing is saved when the list was never loaded or the package was not in it.
        if (preInstallList != null && preInstallList.remove(pkg)) {
            // Works on a snapshot so the saved array matches one consistent state of the list.
            ArrayList<String> list = new ArrayList<>(preInstallList);
            JSONArray array = new JSONArray();
            for (String s : list) {
                array.put(s);
            }
            try {
                // The indented form is only for the log. The stored value below is the compact
                // form, a plain array of package strings that getPreInstallAppList reads back.
                L.d(TAG, "removePreInstallApp() packageName:" + pkg + " json:" + array.toString(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SpUtil.put(MainApplication.getInstance(), "sp_key_pre_install_list_2", array.toString());
        }
    }
    /**
     * Returns the live field, so callers see the replacement list after the next successful
     * foreground fetch or init.
     */
    public List<VMBridge.InstallAppInfo> getmCacheBlackAppList() {
        return cacheBlackAppList;
    }

    /**
     * The value set here is overwritten by the next successful foreground fetch or by init when a
     * saved black list exists.
     */
    public void setmCacheBlackAppList(List<VMBridge.InstallAppInfo> cacheBlackAppList) {
        this.cacheBlackAppList = cacheBlackAppList;
    }
}
