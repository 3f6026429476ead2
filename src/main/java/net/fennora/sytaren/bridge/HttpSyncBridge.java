/*
 * Lazy singleton that forwards account sync actions to a class, found by reflection, whose name is
 * its own with an Impl suffix. The actions are logout, clearing preset app config, uploading extra
 * data and saving an SDK login result. Without that class, each action is skipped, after one error
 * is logged at first use.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.httpapi.response.LoginResponseOnSdk;
import net.fennora.sytaren.utils.L;

/**
 * 账号数据与服务器同步：退出登录、清除预置应用配置、上传附加数据、保存 SDK 登录结果
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class HttpSyncBridge implements HttpSyncBridgeInterface {
    private static final String TAG = "HttpSyncBridge";
    private static HttpSyncBridgeInterface sInstance;
    private HttpSyncBridgeInterface mImpl;

    private HttpSyncBridge() {
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            // A missing class, or a class that does not implement this interface, lands in the
            // catch and leaves mImpl null.
            mImpl = (HttpSyncBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static HttpSyncBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (HttpSyncBridge.class) {
                if (sInstance == null) {
                    sInstance = new HttpSyncBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void loginOut() {
        if (mImpl != null) {
            mImpl.loginOut();
        }
    }

    @Override
    public void clearPreAddAppsConfig() {
        if (mImpl != null) {
            mImpl.clearPreAddAppsConfig();
        }
    }

    @Override
    public void uploadExtraDataToServer() {
        if (mImpl != null) {
            mImpl.uploadExtraDataToServer();
        }
    }

    @Override
    public void saveLoginSuccessDataOnSdk(LoginResponseOnSdk response) {
        // The response is passed on unchanged; when no implementation is loaded, it is dropped.
        if (mImpl != null) {
            mImpl.saveLoginSuccessDataOnSdk(response);
        }
    }
}
