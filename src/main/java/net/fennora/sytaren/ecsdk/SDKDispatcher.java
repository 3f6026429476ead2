/*
 * Coordinates loading the SDK configuration through one shared dispatcher and answers feature
 * queries from its SDKResponseConfigCache. preInit must come first, because it stores the
 * preference key that every later lookup and request uses and fills the cache from the string
 * saved under that key. firstInit and init then queue EcInitCallback objects in a static list. An
 * InitConfigRunnable runs on the shared thread pool, or waits for a reconnect through
 * NetworkReceiver when the network is down. Its result is passed to every queued callback before
 * the list is cleared. The remaining methods delegate to the cache.
 */
package net.fennora.sytaren.ecsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.httpapi.response.ProjectConfigResponse;
import net.fennora.sytaren.ecsdk.impl.FirstInitCallBack;
import net.fennora.sytaren.ecsdk.impl.InitConfigRunnable;
import net.fennora.sytaren.ecsdk.inter.EcInitCallback;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

@Deprecated
public class SDKDispatcher {

    private final static String TAG = "SDKDispatcher";
    private final SDKResponseConfigCache configCache;
    private static volatile SDKDispatcher dispatcher;
    /**
     * Preference key set by preInit; it is null before that call.
     */
    private String key;
    /**
     * Static and shared by all callers, guarded by its own lock, and cleared after a final success
     * or error.
     */
    private static final List<EcInitCallback> callbackList = new ArrayList<>();
    private NetworkReceiver.OnConnectStateChangedListener onConnectStateChangedListener;

    private SDKDispatcher() {
        this.configCache = new SDKResponseConfigCache();
    }

    public static SDKDispatcher getDispatcher() {
        if (dispatcher == null) {
            synchronized (SDKDispatcher.class) {
                if (dispatcher == null) {
                    dispatcher = new SDKDispatcher();
                }
            }
        }
        return dispatcher;
    }

    /**
     * Replaces the cache from whatever is saved under the key, so validity and feature answers are
     * available before any network request.
     */
    public void preInit(String key){
        Context mContext = MainApplication.getInstance();
        this.key = key;
        configCache.setmCacheConfig(ProjectConfigResponse.convert2Object(SpUtil.getString(mContext, key, "")));
        L.d(TAG, "mCacheConfig = " + configCache);
    }

    public void firstInit(FirstInitCallBack callback){
        Context mContext = MainApplication.getInstance();
        String sdkKey = SpUtil.getString(mContext, key, "");
        // No saved value means no configuration has been stored yet, so the caller is shown
        // loading and then either starts a request or is queued.
        if (TextUtils.isEmpty(sdkKey)) {
            // The flag is captured before the loading callback runs, and the saved value is read
            // again afterwards so a value stored in between is seen.
            boolean isFirstInitHttpConfig = InitConfigRunnable.isIsFirstInitHttpConfig();
            if(callback != null) {
                callback.onFirstShowLoading();
            }
            sdkKey = SpUtil.getString(mContext, key, "");
            L.d(TAG, "firstInit sdkKey empty isIsFirstInitHttpConfig = " + isFirstInitHttpConfig + ", sdkKey = " + sdkKey);
            // When the flag is set, init queues this callback and starts a request. Otherwise the
            // callback is queued only if nothing has been saved, and it is answered when a later
            // init result is passed to the queue.
            if (isFirstInitHttpConfig) {
                init(callback);
            } else {
                if (TextUtils.isEmpty(sdkKey)) {
                    synchronized (callbackList) {
                        callbackList.add(callback);
                    }
                }
            }
        } else {
            // With a saved configuration, the answer comes from the cache flags set by preInit,
            // without any request.
            if (isKeyValid()) {
                L.d(TAG, "firstInit sdkKey valid");
                if (null != callback) {
                    callback.onInitSuccess();
                }
            } else {
                L.d(TAG, "firstInit sdkKey invalid");
                if (null != callback) {
                    callback.onInitFail();
                }
            }
        }
    }

    /**
     * A null callback is not queued, but the request still runs, so the cache is refreshed for
     * callers already waiting.
     */
    public void init(EcInitCallback callback){
        if (callback != null) {
            synchronized (callbackList) {
                callbackList.add(callback);
            }
        }
        Context mContext = MainApplication.getInstance();
        InitConfigRunnable runnable = new InitConfigRunnable(key, new EcInitCallback() {
            @Override
            public void onSuccess() {
                L.d(TAG, "onSuccess mCacheConfig = " + configCache.getmCacheConfig());
                // The cache is reloaded from preferences when it is missing or holds two entries
                // or fewer, for example a map with just two keys. A larger map is kept as it is.
                if (configCache.getmCacheConfig() == null || (configCache.getmCacheConfig() != null && configCache.getmCacheConfig().size() <= 2)) {
                    configCache.setmCacheConfig(ProjectConfigResponse.convert2Object(SpUtil.getString(mContext, key, "")));
                }
                callBackSuccess();
            }

            @Override
            public void onError(int result, String msg) {
                L.d(TAG, "onError message" + msg);
                // -100 is the code this class sends for a missing network, and on that error the
                // cache is not reloaded. Other errors reload it from preferences only when none is
                // loaded.
                if (configCache.getmCacheConfig() == null && result != -100) {
                    configCache.setmCacheConfig(ProjectConfigResponse.convert2Object(SpUtil.getString(MainApplication.getInstance(), key, "")));
                }
                callBackFailAndClear(result, msg);
            }
        }, configCache.isKeyExpired());
        // Offline, callers hear a -100 failure only if the cached key is not valid. The list is
        // not cleared, so the same callbacks also receive the result of the retry after
        // reconnecting.
        if (NetUtils.isOpenNetWorkByTry(mContext)) {
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(runnable);
        } else {
            if (!configCache.isKeyValid()){
                callBackFail(-100, "no network");
            }
            L.d(TAG, "register");
            // The listener is created once and reused, so a later offline call keeps the runnable
            // captured by the first one. NetworkReceiver ignores the duplicate registration.
            if (onConnectStateChangedListener == null) {
                onConnectStateChangedListener = new NetWorkReconnectListener(runnable);
            }
            NetworkReceiver.get().registerConnectStateListener(onConnectStateChangedListener);
        }
    }


    /**
     * Callbacks run while the list lock is held, so init and remove calls from other threads wait
     * until all callbacks have been notified.
     */
    private void callBackSuccess(){
        synchronized (callbackList) {
            for (EcInitCallback callback : callbackList) {
                L.d(TAG, "callBackSuccess callBack = " + callback);
                if (null != callback) {
                    callback.onSuccess();
                }
            }
            callbackList.clear();
        }
    }

    /**
     * Unlike callBackFailAndClear, this keeps the list, so the callbacks stay queued for a later
     * result.
     */
    private void callBackFail(int code, String msg){
        synchronized (callbackList) {
            for (EcInitCallback callback : callbackList) {
                L.d(TAG, "callBackFail callBack = " + callback);
                if (null != callback) {
                    callback.onError(code, msg);
                }
            }
        }
    }

    private void callBackFailAndClear(int code, String msg){
        synchronized (callbackList) {
            for (EcInitCallback callback : callbackList) {
                L.d(TAG, "callBackFailAndClear callBack = " + callback);
                if (null != callback) {
                    callback.onError(code, msg);
                }
            }
            callbackList.clear();
        }
    }

    public void remove(FirstInitCallBack callback){
        synchronized (callbackList) {
            callbackList.remove(callback);
        }
    }

    /**
     * Detaches the reconnect listener, and the next offline init creates a fresh one around its
     * own runnable.
     */
    public void onDestroy(){
        if (onConnectStateChangedListener != null) {
            NetworkReceiver.get().unRegisterConnectStateListener(onConnectStateChangedListener);
            onConnectStateChangedListener = null;
        }
    }

    /**
     * One-shot reconnect hook: returning true makes NetworkReceiver drop it after the first
     * onConnect.
     */
    private static class NetWorkReconnectListener implements NetworkReceiver.OnConnectStateChangedListener {

        private final InitConfigRunnable runnable;

        public NetWorkReconnectListener(InitConfigRunnable r) {
            this.runnable = r;
        }

        @Override
        public boolean onConnect() {
            L.e(TAG, "onConnect isIsFirstInitHttpConfig  = " + InitConfigRunnable.isIsFirstInitHttpConfig());
            // The retry is scheduled 1000 ms after the reconnect, and only while
            // InitConfigRunnable reports the first-init flag. Otherwise the listener is still
            // dropped without retrying.
            if (InitConfigRunnable.isIsFirstInitHttpConfig()) {
                CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(runnable, 1000);
            }
            return true;
        }
    }

    public boolean hasKey(String key) {
        return configCache.hasKey(key);
    }

    public boolean isKeyValid(){
        return configCache.isKeyValid();
    }

    public boolean isKeyExpired() {
        return configCache.isKeyExpired();
    }

    public String getUserKey(){
        return key;
    }

    public boolean isChannelValid(String channel){
        return configCache.isChannelValid(channel);
    }

    public boolean isFlavorValid(Integer flavor){
        return configCache.isFlavorValid(flavor);
    }

    public boolean supportHUD(){
        return configCache.supportBleHud();
    }

    public boolean supportPhoneSpeech() {
        return configCache.supportPhoneSpeech();
    }

    public boolean supportSpeechFunction() {
        return configCache.supportSpeechFunction();
    }

    public boolean supportVerifyFlavor() {
        return configCache.supportVerifyFlavor();
    }

    /**
     * Returns the connect-type bitmask from the cache, where Integer.MIN_VALUE means no known type
     * was listed.
     */
    public int supportConnect(int code) {
        return configCache.getResponseConnectType();
    }

    public int getNavMode() {
        return configCache.getNavMode();
    }

    public boolean isFullConnect() {
        return configCache.isFullConnect();
    }

    /**
     * Bitmask of extra functions derived from the same connectType entry, or Integer.MIN_VALUE
     * when none apply.
     */
    public int getResponseFunction(){
        return configCache.getResponseFunction();
    }

    public int getSingleConnectType() {
        return configCache.getSingleConnectType();
    }

    /**
     * Falls back to defValue when the key is missing or its value is not a Boolean.
     */
    public boolean getBooleanValue(String key, boolean defValue) {
        return configCache.getBooleanValue(key, defValue);
    }

    public boolean isSupportYoutube() {
        return configCache.isSupportYoutube();
    }

    public boolean isSupportVoice() {
        return configCache.isSupportVoice();
    }

    public boolean isSupportSpotify() {
        return configCache.isSupportSpotify();
    }

    public boolean isSupportMapBox() {
        return configCache.isSupportMapBox();
    }

    public boolean isSupportTrackGroup() {
        return configCache.isSupportTrackGroup();
    }

    public boolean isSupportCheckMapboxPSN() {
        return configCache.isSupportCheckMapboxPSN();
    }

    public String getTalkieProject() {
        return configCache.getTalkieProject();
    }

    /**
     * True when the key is present at all, whatever its value.
     */
    public boolean supportAntiDisconnection() {
        return hasKey("antiDisconnection");
    }

    public String getAntiDisconnection(){
        return configCache.getAntiDisconnection();
    }
}
