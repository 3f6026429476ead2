/*
 * Holds the server-supplied feature configuration for the current link channel as a process-wide
 * singleton. The constructor restores the last cached JSON for that channel, and onReceiveChannel
 * starts a network refresh that is guarded by an atomic in-flight flag and a three-second
 * main-thread timeout. On success or failure the result is written into shared preferences,
 * registered OnCustomMadeListener instances are notified, and OnGetCustomMadeListener callers that
 * were queued during the request are answered. Callers arriving while no request is running get
 * the cached response at once. Readers use config() or getNonNullResponse(), which never return
 * null.
 */
package net.fennora.sytaren.common;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.CustomMadeHttp;
import net.fennora.sytaren.common.httpapi.request.CustomMadeRequest;
import net.fennora.sytaren.common.httpapi.response.CustomMadeResponse;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CustomMadeManager {

    private static final String TAG = "CustomMadeManager";

    private static CustomMadeManager instance;

    /**
     * Registration adds under this list's lock and notification iterates under it, so a register
     * or unregister from another thread waits until a notification loop has finished.
     */
    private final List<OnCustomMadeListener> listeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Bound to the main looper and used only to schedule the request timeout;
     * removeCallbacksAndMessages(null) on it is how that timeout is cancelled.
     */
    private final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

    /**
     * True from the moment a request is sent until its success, failure or timeout callback runs
     * on the main thread. It decides whether getCustomMade queues or answers immediately, and it
     * blocks a second concurrent request.
     */
    private final AtomicBoolean requestingCustomMade = new AtomicBoolean(false);

    private final CustomMadeCache cache = new CustomMadeCache();

    /**
     * Channel the cached response belongs to; after construction it is replaced only by a
     * successful fetch.
     */
    private String cacheChannel;

    /**
     * Null until a cached or fetched response parses; getNonNullResponse substitutes an empty
     * response meanwhile.
     */
    private CustomMadeResponse cacheResponse;

    /**
     * Plain list of callers that asked while a request was in flight; filled by getCustomMade and
     * drained by callbackResponse2 once the request ends.
     */
    private final List<OnGetCustomMadeListener> pendingListeners = new ArrayList<>();


    private CustomMadeManager() {
        // Reads the raw JSON cached under the current link channel and parses it. A missing or
        // empty cache, or a parse error, leaves cacheResponse null, so readers get an empty
        // response until a fetch succeeds.
        long start = System.currentTimeMillis();
        cacheChannel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
        String jsonData = cache.load(cacheChannel);
        if (jsonData != null && jsonData.length() > 0) {
            try {
                cacheResponse = GsonUtils.fromJson(jsonData, new TypeToken<CustomMadeResponse>() {
                }.getType());
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
        L.d(TAG, String.format("newInstance mCacheChannel:%s, local cache:%s cost:%s ", cacheChannel, jsonData, System.currentTimeMillis() - start));
    }

    /**
     * Lazily created with double-checked locking; the first call pays for the cache read and parse
     * done in the constructor.
     */
    public static CustomMadeManager get() {
        if (instance == null) {
            synchronized (CustomMadeManager.class) {
                if (instance == null) {
                    instance = new CustomMadeManager();
                }
            }
        }
        return instance;
    }

    public static CustomMadeResponse config() {
        return CustomMadeManager.get().getNonNullResponse();
    }

    /**
     * Null listeners and ones already in the list are ignored.
     */
    public void registerCustomMadeListener(OnCustomMadeListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unRegisterCustomMadeListener(OnCustomMadeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Reached from both saveCustomData and saveErrorCustomData, so listeners run after preferences
     * are updated for either outcome.
     */
    private void notifyCustomMadeResult() {
        synchronized (listeners) {
            for (OnCustomMadeListener onCustomMadeListen : listeners) {
                if (onCustomMadeListen != null) {
                    onCustomMadeListen.onCustomMadeResult();
                }
            }
        }
    }

    /**
     * Answers immediately with the cached or empty response unless a request is in flight. In that
     * case the listener is queued and answered by callbackResponse2 when the request succeeds,
     * fails or times out. The connection state is computed only for the log.
     */
    public void getCustomMade(OnGetCustomMadeListener listener) {
        if (listener == null) {
            L.ps(TAG, "getCustomMade() listener = null");
            return;
        }

        boolean isRequestingCustomMade = requestingCustomMade.get();
        boolean isConnecting = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()
                || MediaProjectService.getInstance().isProjectionConnected();
        L.d(TAG, String.format("getCustomMade() listener:%s, isRequestingCustomMade:%s, isConnecting:%s",
                listener, isRequestingCustomMade, isConnecting));

        if (isRequestingCustomMade) {
            pendingListeners.add(listener);
        } else {
            listener.onResponse(getNonNullResponse());
        }
    }

    /**
     * Always answers at once from the cache, even while a request is running; both flags are only
     * logged.
     */
    public void getCustomMadeFromCache(OnGetCustomMadeListener listener) {
        if (listener == null) {
            L.ps(TAG, "getCustomMadeFromCache() listener = null");
            return;
        }
        boolean isRequestingCustomMade = requestingCustomMade.get();
        boolean isConnecting = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()
                || MediaProjectService.getInstance().isProjectionConnected();
        L.d(TAG, String.format("getCustomMadeFromCache() listener:%s, isRequestingCustomMade:%s, isConnecting:%s",
                listener, isRequestingCustomMade, isConnecting));

        listener.onResponse(getNonNullResponse());
    }

    public CustomMadeResponse getNonNullResponse() {
        // Reads the field once into a local, so the null check and the return see the same object
        // even if a callback replaces it; a new empty response is made on every call when nothing
        // is cached.
        CustomMadeResponse response = cacheResponse;
        if (response != null) {
            return response;
        }
        return new CustomMadeResponse();
    }

    public boolean hasCacheResponse(String channel) {
        // True only when the channel matches the cached one and a response parsed; e.g. a cache
        // for "A" queried with "B" gives false.
        return channel != null && channel.equals(cacheChannel)
                && cacheResponse != null;
    }

    public void onReceiveChannel(String channel, String payParam) {
        onReceiveChannel(channel, payParam, false);
    }

    /**
     * Synchronized, so concurrent callers run the check-then-set of the in-flight flag in
     * requestCustomMade2 one at a time. An empty channel or an SDK build does nothing; otherwise
     * the fetch starts and, if asked, a pay-function request for the same channel follows.
     */
    public synchronized void onReceiveChannel(String channel, String payParam, boolean checkTrueMirrorPay) {
        L.ps(TAG, "onReceiveChannel() channel: " + channel + ", checkTrueMirrorPay:" + checkTrueMirrorPay);
        if (channel == null || channel.length() == 0) {
            return;
        }
        if (Config.isSdk()) {
            L.d(TAG, "onReceiveChannel() requestCustomMade with sdk return");
            return;
        }
        requestCustomMade2(channel);
        if (checkTrueMirrorPay) {
            TrueMirrorPayManager.get().requestUserPayFunction(channel, payParam);
        }
    }

    private void requestCustomMade2(String channel) {
        boolean isRequestingCustomMade = requestingCustomMade.get();
        // A request already running makes this a no-op; its result still reaches the queued
        // listeners.
        if (isRequestingCustomMade) {
            L.e(TAG, "requestCustomMade() isRequestingCustomMade true");
            return;
        }
        L.d(TAG, String.format("requestCustomMade() channel:%s, mCacheChannel:%s, mCacheResponse:%s", channel, cacheChannel, cacheResponse));
        // Set before sending, so every getCustomMade call from here on is queued.
        requestingCustomMade.set(true);
        HttpApiBase.JsonHttpResponseListener<CustomMadeResponse> listener = new HttpApiBase.JsonHttpResponseListener<CustomMadeResponse>() {
            @Override
            public void onSuccess(CustomMadeResponse response, String strResponse) {
                // Cancels the pending timeout so it cannot report a failure after this success.
                handler.removeCallbacksAndMessages(null);
                // Runs on the main thread like the timeout. Channel and raw JSON are persisted
                // first, then preferences are applied, then the response is replaced, the flag
                // cleared and queued listeners answered with the new response.
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    cacheChannel = channel;
                    cache.put(cacheChannel, strResponse);
                    saveCustomData(CustomMadeManager.this, response, channel);
                    cacheResponse = response;
                    CustomMadeManager.this.requestingCustomMade.set(false);
                    callbackResponse2(CustomMadeManager.this, getNonNullResponse());
                });
            }

            @Override
            public void onFailure(Throwable throwable, String strResponse) {
                // A failure keeps the previous cached response and channel; queued listeners
                // receive that older or empty response.
                handler.removeCallbacksAndMessages(null);
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    saveErrorCustomData(CustomMadeManager.this, strResponse);
                    CustomMadeManager.this.requestingCustomMade.set(false);
                    callbackResponse2(CustomMadeManager.this, getNonNullResponse());
                });
            }
        };
        CustomMadeHttp request = new CustomMadeHttp();
        request.setBody(new CustomMadeRequest());
        request.setOnJsonHttpResponseListener(listener);
        request.post();
        // If no callback arrives within 3000 ms, the listener is detached from the request and
        // invoked with a SocketTimeoutException and a null body. saveErrorCustomData then skips
        // JSON parsing, and the failure callback clears the flag.
        long timeout = 3000L;
        // Drops any timeout left from an earlier request before scheduling this one.
        handler.removeCallbacksAndMessages(null);
        // 超时未返回时按失败处理
        handler.postDelayed(() -> {
            L.d(TAG, " timeout: ");
            request.setOnJsonHttpResponseListener(null);
            listener.onFailure(new SocketTimeoutException("custom wait timeout"), null);
        }, timeout);
        L.d(TAG, "wait request timeout: " + timeout);
    }

    static void callbackResponse2(CustomMadeManager manager, CustomMadeResponse response) {
        // Copies before iterating, so the loop never walks a list that is being changed, then
        // clears it. The flag is already false here, so a listener that calls getCustomMade inside
        // its callback is answered immediately instead of being queued again.
        if (manager.pendingListeners.size() > 0) {
            List<OnGetCustomMadeListener> listeners = new ArrayList<>(manager.pendingListeners);
            for (OnGetCustomMadeListener listener : listeners) {
                L.d(TAG, "callbackResponse() listener: " + listener);
                listener.onResponse(response);
            }
            manager.pendingListeners.clear();
        }
    }

    public void setWechatEnable(boolean enable) {
        SpUtil.put(MainApplication.getInstance(), "wechat_enable_status", enable);
    }

    public void setWechatVoiceFuncEnable(boolean enable) {
        SpUtil.put(MainApplication.getInstance(), "wechat_voice_func_enable_status", enable);
    }

    /**
     * Copies the response switches into shared preferences. A null response only clears the
     * keywords and sets forceLandscape to false. Every path ends with notifyCustomMadeResult.
     */
    static void saveCustomData(CustomMadeManager manager, CustomMadeResponse response, String channel) {
        Application app = MainApplication.getInstance();
        if (response != null) {
            SpUtil.put(app, "sp_accessibility_control", response.isWifiControllerSwitchOpen());
            SpUtil.put(app, "sp_quit_mirror", response.isQuitMirrorOpen());
            // Stored inverted: an open speech feature writes false to the disable key.
            SpUtil.put(app, "key_disable_vr", !response.isSpeechFeatureOpen());
            SpUtil.put(app, "is_open_auto_launch", response.isAutoStartOpen());
            SpUtil.put(app, "sp_show_twin_space", response.isTwinSpaceOpen());
            VMBridge.getImpl().checkDeviceLevel("saveCustomData");
            // Turning auto start off in the config also forces the auto-launch setting off;
            // turning it on leaves that setting untouched.
            if (!response.isAutoStartOpen()) {
                SpUtil.put(app, "is_open_auto_launch_setting", Boolean.FALSE);
            }
            EventBus.getDefault().post(new EventCenter<>(1501));
            // The key is prefixed with the channel, e.g. "X.sp_is_show_jovi_card"; an empty
            // channel falls back to the cached link channel.
            SpUtil.put(app, TextUtils.isEmpty(channel) ? ChannelUtil.getCachedLinkChannel() + "." + "sp_is_show_jovi_card" :
                    channel + "." + "sp_is_show_jovi_card", response.isJoviCardOpen());

            SpUtil.setSupportGame(app, response.supportFishingGame());
            SpUtil.put(app, "sp_show_weather", response.supportWeather());

            // The WeChat flags follow the response only on API 24+, on non-stand builds that
            // cannot use the system virtual display. Otherwise WeChat is forced off and the voice
            // flag keeps its old value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Config.isStand() && !MediaProjectService.getInstance().canUseSystemVirtualDisplay()) {
                manager.setWechatEnable(response.isWeChatSwitchOpen());
                manager.setWechatVoiceFuncEnable(response.isWeChatVoiceOpen());
            } else {
                manager.setWechatEnable(false);
            }
            // The value is split on '#' by saveMwvKeywords; an absent key yields "", which clears
            // the stored keywords.
            manager.saveMwvKeywords(app, response.getSwitchValue("wakeUpWord", ""));
        } else {
            manager.saveMwvKeywords(app, "");
        }
        SpUtil.put(MainApplication.getInstance(), "forceLandscape", response != null && response.isForceLandscapeSwitchOpen());
        manager.notifyCustomMadeResult();
    }


    /**
     * Keeps the cached response. Only a JSON body whose code is 9012 removes forceLandscape; a
     * non-JSON or null body, as after a timeout, skips that step. Keywords are always cleared, the
     * device level is rechecked and listeners are notified.
     */
    static void saveErrorCustomData(CustomMadeManager manager, String error) {
        L.d(TAG, "saveErrorCustomData = " + error);
        if (error != null) {
            boolean statusCode = false;
            try {
                JSONObject json = new JSONObject(error);
                if (json.has("code") && json.getInt("code") == 9012) {
                    statusCode = true;
                }
            } catch (Exception e) {
                L.e(TAG, "error = " + e.getMessage());
            }

            if (statusCode) {
                // clear forceLandscape
                SpUtil.remove(MainApplication.getInstance(), "forceLandscape");
            }
        }
        manager.saveMwvKeywords(MainApplication.getInstance(), "");
        VMBridge.getImpl().checkDeviceLevel("saveErrorCustomData");
        manager.notifyCustomMadeResult();
    }

    /**
     * Worked cases: "a#b" stores car "a" and default "b"; "a" stores car "a" and removes default;
     * "" removes both. "#" splits to zero elements, because trailing empty strings are dropped, so
     * nothing changes. Parts after the second are ignored.
     */
    private void saveMwvKeywords(Context context, String keywordsStr) {
        if (keywordsStr.length() > 0) {
            String[] keywordsStrList = keywordsStr.split("#");
            switch (keywordsStrList.length) {
                case 0:
                    return;
                case 1:
                    SpUtil.put(context, "key_car_mwv_keywords", keywordsStrList[0]);
                    break;
                // Returns so the default keyword just written is kept; case 1 falls through to the
                // removal below it instead.
                default:
                    SpUtil.put(context, "key_car_mwv_keywords", keywordsStrList[0]);
                    SpUtil.put(context, "key_default_mwv_keywords", keywordsStrList[1]);
                    return;
            }
        } else {
            SpUtil.remove(context, "key_car_mwv_keywords");
        }
        SpUtil.remove(context, "key_default_mwv_keywords");
    }

    /**
     * Callback for components that react once the configuration has been saved, whether the fetch
     * succeeded or failed.
     */
    public interface OnCustomMadeListener {
        void onCustomMadeResult();

        default void onPortSuccess() {
        }
    }

    /**
     * Always receives a non-null response, the empty one when nothing is cached.
     */
    public interface OnGetCustomMadeListener {
        void onResponse(CustomMadeResponse response);
    }
}
