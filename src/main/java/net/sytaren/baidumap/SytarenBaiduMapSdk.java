/*
 * Lazily created singleton that starts the map, location and navigation SDKs and tracks two
 * authorization flags. init passes the privacy choice to the map and location SDKs, initializes
 * the map SDK with GCJ02 coordinates, then starts the navigation manager once per process and
 * records its key check in isAuthKeyBMap. loadAuth separately authorizes the mini map with a key
 * and device id, stores the outcome in isAuthMiniBMap and forwards it to the caller. The dialog
 * setters only hand host-supplied callbacks to DialogUtils, so the host decides how confirm
 * dialogs, loading dialogs and toasts are drawn.
 */
package net.sytaren.baidumap;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.common.BaiduMapSDKException;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNLicenseListener;
import com.baidu.navisdk.adapter.IBaiduNaviManager;
import com.baidu.navisdk.adapter.struct.BNaviInitConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

import net.sytaren.baidumap.inter.LoadAuthCallBack;
import net.sytaren.baidumap.utils.BdNaviDataManager;
import net.sytaren.baidumap.utils.DialogUtils;
import net.fennora.sytaren.utils.L;

public class SytarenBaiduMapSdk {

    public static boolean isNavigation = false;
    public static boolean island;
    private static final String TAG = "SytarenBaiduMapSdk";

    /**
     * volatile so that the double-checked locking in get() never hands another thread a partly
     * constructed instance.
     */
    private static volatile SytarenBaiduMapSdk mInstance = null;
    /**
     * Set by the navigation init listener: true only after onAuthResult reports status 0, cleared
     * on any other status or on initFailed.
     */
    private boolean isAuthKeyBMap = false;
    /**
     * Result of the last loadAuth callback; isAuthMiniBMap() also asks the SDK directly, so false
     * here does not by itself mean unauthorized.
     */
    private boolean isAuthMiniBMap = false;

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static SytarenBaiduMapSdk get() {
        if (mInstance == null) {
            synchronized (SytarenBaiduMapSdk.class) {
                if (mInstance == null) {
                    mInstance = new SytarenBaiduMapSdk();
                }
            }
        }
        return mInstance;
    }

    public void init(Application application, boolean agreePrivacy, boolean enableLog) {
        initMap(application, agreePrivacy, enableLog);
    }

    /**
     * Authorizes the mini map asynchronously. An empty or null key or device id reports code -1 to
     * the callback and never reaches the SDK; a null callBack only leaves the flag updated.
     */
    public void loadAuth(String key, String deviceId, LoadAuthCallBack callBack) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(deviceId)) {
            if (callBack != null) {
                callBack.onError(-1, "This Key is NULL or deviceId is NULL");
            }
        } else {
            BaiduNaviManagerFactory.getMiniMap().loadAuth(key, deviceId, new IBNLicenseListener() {
                @Override
                public void onSuccess(boolean b) {
                    isAuthMiniBMap = b;
                    if (callBack != null) {
                        callBack.onSuccess(b);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    isAuthMiniBMap = false;
                    if (callBack != null) {
                        callBack.onError(code, msg);
                    }
                }
            });
        }
    }

    private void initMap(Context application, boolean agreePrivacy, boolean enableLog) {
        L.d(TAG, "initMap: ");
        // Privacy consent is passed to both the map and the location SDK before initialize is
        // called.
        SDKInitializer.setAgreePrivacy(application, agreePrivacy);
        LocationClient.setAgreePrivacy(agreePrivacy);
        try {
            SDKInitializer.initialize(application);
        } catch (BaiduMapSDKException e) {
            // An initialization exception is only printed, so the coordinate type and navigation
            // setup below still run.
            e.printStackTrace();
        }
        SDKInitializer.setCoordType(CoordType.GCJ02);
        // Navigation is initialized only once; later init calls redo the map setup above, return
        // here and keep isAuthKeyBMap as it was.
        if (BaiduNaviManagerFactory.getBaiduNaviManager().isInited()) {
            return;
        }
        BNaviInitConfig config = new BNaviInitConfig.Builder()
                .naviInitListener(new IBaiduNaviManager.INaviInitListener() {
                    @Override
                    public void onAuthResult(int status, String msg) {
                        // Status 0 means the key check passed; any other status clears the flag
                        // and puts the SDK's message into the logged text.
                        if (0 == status) {
                            isAuthKeyBMap = true;
                            msg = "key校验成功!";
                        } else {
                            isAuthKeyBMap = false;
                            msg = "key校验失败, " + msg;
                        }
                        L.e(TAG, msg);
                    }

                    @Override
                    public void initStart() {
                        L.e(TAG, "initStart");
                        // Log output is switched as soon as initialization begins, using the
                        // enableLog value captured from init.
                        BaiduNaviManagerFactory.getBaiduNaviManager().enableOutLog(enableLog);
                    }

                    @Override
                    public void initSuccess() {
                        String cuid = BaiduNaviManagerFactory.getBaiduNaviManager().getCUID();
                        String version = BaiduNaviManagerFactory.getBaiduNaviManager().getSDKVersion();
                        L.d(TAG, "initSuccess  cuid = " + cuid + " version = " + version);
                        // Text-to-speech is prepared only after navigation init succeeds.
                        BdNaviDataManager.get().initTTS();
                    }

                    @Override
                    public void initFailed(int i) {
                        // A failed init clears the key flag even if onAuthResult had already set
                        // it.
                        isAuthKeyBMap = false;
                        L.e(TAG, "initFailed = " + i);
                    }
                })
                .build();
        BaiduNaviManagerFactory.getBaiduNaviManager().init(application, config);
    }

    /**
     * 设置拦截的确认对话框回调
     *
     * @param value 回调接口
     */
    public void setInterceptConfirmDialogCallBack(Function4<CharSequence, CharSequence, Function0<Unit>, Function0<Unit>, Unit> value) {
        DialogUtils.INSTANCE.setConfirmDialogCallBack(value);
    }

    /**
     * 设置拦截的Loading对话框回调
     *
     * @param value 回调接口
     */
    public void setLoadingDialogCallBack(Function3<Context, CharSequence, Boolean, Unit> value) {
        DialogUtils.INSTANCE.setLoadingDialogCallBack(value);
    }

    /**
     * 设置拦截的Toast回调
     *
     * @param value 回调接口
     */
    public void setToastCallBack(Function1<CharSequence, Unit> value) {
        DialogUtils.INSTANCE.setToastCallBack(value);
    }

    public boolean isAuthKeyBMap() {
        return isAuthKeyBMap;
    }

    public boolean isAuthMiniBMap() {
        // True if the last loadAuth callback succeeded or the SDK itself reports mini-map
        // authorization, so it can be true even when loadAuth was never called on this object.
        return isAuthMiniBMap || BaiduNaviManagerFactory.getMiniMap().getAuthResult();
    }
}
