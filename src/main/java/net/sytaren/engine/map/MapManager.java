/*
 * Singleton that connects the app to SytarenBaiduMapSdk when that SDK class is present on the
 * classpath. initMapSdk initializes the SDK, routes its loading, confirm-dialog and toast requests
 * to the app's mirror UI, runs authorization, and registers a license callback that runs
 * authorization again once activation is valid. Authorization reads the API key from manifest
 * metadata and the saved device UUID from MapLicenseManager. isSupportBaiduMap adds a channel
 * check on top of SDK presence.
 */
package net.sytaren.engine.map;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.inter.LoadAuthCallBack;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.map_license.MapLicenseManager;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;

/**
 * 百度地图SDK注入管理类
 */
public class MapManager {
    private static volatile MapManager mInstance;
    private final String NAME_BAIDU_MAP_SDK = "net.sytaren.baidumap.SytarenBaiduMapSdk";
    private final String NAME_BAIDU_MAP_KEY = "com.baidu.lbsapi.API_KEY";
    private static final String TAG = "BaiduMapManager";

    private MapManager() {
        L.d(TAG, "BaiduMapManager: ");
    }

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a partly built
     * instance.
     */
    public static MapManager get() {
        if (mInstance == null) {
            synchronized (MapManager.class) {
                if (mInstance == null) {
                    mInstance = new MapManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 设置 弹窗 dialog 回调
     */
    private void initBaiduDialog() {
        // The message text is ignored; only isShow decides between showing and dismissing the
        // loading indicator.
        SytarenBaiduMapSdk.get().setLoadingDialogCallBack((context, charSequence, isShow) -> {
            if (isShow) {
                MirrorLoadingUtils.show(context);
            } else {
                MirrorLoadingUtils.dismiss();
            }
            return null;
        });

        SytarenBaiduMapSdk.get().setInterceptConfirmDialogCallBack((title, content, action, enterAction) ->{

            // When the factory returns no dialog, nothing is shown and enterAction never runs.
            MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);

            if (dialog != null) {
                // Title and content are cast to String and fall back to empty text when null.
                dialog.setTitle(title != null ? (String) title : "");
                dialog.setContent(content != null ? (String) content : "");
                dialog.setEnterText(R.string.dialog_enter);
                dialog.setCancelText(R.string.easy_conn_dialog_cancel);
                dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                    @Override public void onEnterClick() {
                        if (enterAction != null) enterAction.invoke();
                    }

                });
                dialog.show();
            }

            return null;
        });

        SytarenBaiduMapSdk.get().setToastCallBack(charSequence -> {
            L.d(TAG, "charSequence = " +charSequence);
            MToast.show((String) charSequence);
            return null;
        });
    }

    /**
     * 初始化 MapSdk
     */
    public void initMapSdk(boolean isDebug, boolean isSupportTTS){
        // When the SDK class is missing, nothing is initialized. Otherwise init runs before the
        // callbacks and authorization, which go through the same SDK instance.
        if (isExistBaiduMapSDK()) {
            //初始化百度地图sdk
            SytarenBaiduMapSdk.get().init(MainApplication.getInstance(), isDebug, isSupportTTS);
            //初始化 通用弹窗
            initBaiduDialog();
            //百度地图 鉴权
            loadBaiduAuth();

            // A valid activation triggers authorization again and returns true; an invalid one
            // does nothing and returns false.
            MapLicenseManager.getManager().registerActiveCallBack(new MapLicenseManager.ActivateCallBackImpl(0){
                @Override public boolean callActivate(boolean isValid) {
                    L.d(TAG, "callActivate = " +isValid);
                    if (isValid){
                        loadBaiduAuth();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 百度地图 鉴权
     * @return 是否鉴权通过
     */
    public boolean isAuthKeyBMap() {
        return SytarenBaiduMapSdk.get().isAuthKeyBMap();
    }

    /**
     * 百度地图 鉴权
     * @return 是否鉴权通过
     */
    public boolean isAuthMiniBMap() {
        return SytarenBaiduMapSdk.get().isAuthMiniBMap();
    }

    /**
     * 检测百度地图SDK是否存在
     *
     * @return true ：存在百度地图SDK，false ：不存在百度地图SDK
     */
    public boolean isExistBaiduMapSDK() {
        try {
            // Loads the class by name on every call with no caching; any exception, such as
            // ClassNotFoundException, counts as the SDK being absent.
            Class aClass = Class.forName(NAME_BAIDU_MAP_SDK);
            L.d(TAG, "BaiduMapManager:  aClass = " + aClass.getName());
        } catch (Exception e) {
            L.e(TAG, "initMapSdk: [不支持百度]" + e);
            return false;
        }
        L.d(TAG, "initMapSdk: [支持百度]");
        return true;
    }

    /**
     * 用于判断是否支持百度
     * 集成了百度地图SDK 并且 channel 支持切换百度地图
     * @return 是否支持百度地图
     */
    public boolean isSupportBaiduMap() {
        //判断是否集成了百度地图SDK
        if (!isExistBaiduMapSDK()) {
            return false;
        }

        Application context = MainApplication.getInstance();
        String linkChannel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
        // Requires both a linked channel and SDK mode; bit 2 of the channel mask marks map
        // support, e.g. mask 3 gives 3 & 2 = 2 (supported) and mask 1 gives 0.
        if (ChannelUtil.isLinked(context) && Config.isSdk()) {
            int supportMap = KeyConfig.sdkConfig().verifyChannelForMap(linkChannel);
            if ((supportMap & 2) == 2) {
                //支持百度地图
                return true;
            }
        }

        return false;
    }

    /**
     * Default callback shows the bind-failure toast both on an error and on a success call that
     * reports false.
     */
    public void loadBaiduAuth() {
        loadBaiduAuth(new LoadAuthCallBack() {
            @Override
            public void onError(int errorCode, String msg) {
                MToast.show( R.string.ec_bmap_bind_fail);
                L.e(TAG, "loadBaiduAuth onError:  errorCode = " + errorCode + "  msg = " + msg);
            }

            @Override
            public void onSuccess(boolean b) {
                if (!b) {
                    MToast.show(R.string.ec_bmap_bind_fail);
                }
                L.d(TAG, "loadBaiduAuth onSuccess:" + b);
            }
        });
    }

    public void loadBaiduAuth(LoadAuthCallBack callBack) {
        try {
            Context instance = MainApplication.getInstance();
            String packageName = instance.getPackageName();
            PackageManager packageManager = instance.getPackageManager();
            // Reads the API key from the application's manifest meta-data under
            // NAME_BAIDU_MAP_KEY.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            String baidu_key = applicationInfo.metaData.getString(NAME_BAIDU_MAP_KEY);
            String deviceid = MapLicenseManager.getManager().getSaveUUID();
            // An empty key or UUID only logs, and the callback is never invoked, so callers get no
            // result in that case; the same holds when the package lookup throws.
            if (TextUtils.isEmpty(baidu_key) || TextUtils.isEmpty(deviceid)) {
                L.d(TAG, "loadBaiduAuth baidu_key=null or deviceId=null");
            }else {
                SytarenBaiduMapSdk.get().loadAuth(baidu_key, deviceid, callBack);
                L.d(TAG, "loadBaiduAuth  deviceId = " + deviceid);
            }
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, "loadBaiduAuth error:" + e);
        }
    }
}
