/*
 * Gates screen mirroring behind a pay switch fetched from a server and a trial counter kept in
 * preferences. The outer singleton forwards every call to an inner implementation that is created
 * only when Config.isStand() is true. Without it, the queries return false or "" and canTrueMirror
 * lets the caller go straight on. The implementation keeps the last UserPayFunctionResponse (first
 * read from cache.b for the link channel, then replaced by request results), a trial count stored
 * under "key_trialCount", and a set of listeners that are notified on the main thread.
 * canTrueMirror uses this state to choose between proceeding at once, a continue-trial dialog and
 * a trial-finished dialog.
 */
package net.fennora.sytaren.common;

import android.os.Handler;
import android.os.Looper;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.UserPayFunction;
import net.fennora.sytaren.common.httpapi.request.UserPayFunctionRequest;
import net.fennora.sytaren.common.httpapi.response.UserPayFunctionResponse;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class TrueMirrorPayManager {

    /**
     * Origin codes passed as the from argument of canTrueMirror; the one-argument overload uses
     * FROM_VIRTUAL_THIRD_APP.
     */
    public final static int FROM_COVER_LOCK_LAYOUT = 1;
    public final static int FROM_VIRTUAL_THIRD_APP = 2;
    private static TrueMirrorPayManager instance;

    /**
     * Null when Config.isStand() was false at construction. Every forwarding method checks it and
     * falls back to a neutral result.
     */
    private TrueMirrorPayManagerImpl impl;
    private TrueMirrorPayManager() {
        if (Config.isStand()) {
            impl = new TrueMirrorPayManagerImpl();
        }
    }

    public void updateUserPayFunction() {
        if (impl != null) {
            impl.updateUserPayFunction();
        }
    }

    /**
     * Creates the instance lazily and checks again inside the class lock, so two threads racing on
     * the first call don't both construct it.
     */
    public static TrueMirrorPayManager get() {
        if (instance == null) {
            synchronized (TrueMirrorPayManager.class) {
                if (instance == null) {
                    instance = new TrueMirrorPayManager();
                }
            }
        }
        return instance;
    }

    public void onPxcConnectedChanged(boolean isConnected) {
        if (impl != null) {
            impl.onPxcConnectedChanged(isConnected);
        }
    }

    /**
     * True only when a response is held and its pay function reports open.
     */
    public boolean showTrueMirrorVip() {
        if (impl != null) {
            return impl.isPayFunctionOpen();
        }
        return false;
    }

    public boolean isPaid() {
        if (impl != null) {
            return impl.isPaid();
        }
        return false;
    }

    public boolean isPaidExpired() {
        if (impl != null) {
            return impl.isPaidExpired();
        }
        return false;
    }

    public void reduceTrialCount() {
        if (impl != null) {
            impl.reduceTrialCount();
        }
    }

    public void addOnTrialCountChangedCallback(OnTrialCountChangedCallback callback) {
        if (impl != null) {
            impl.addCallback(callback);
        }
    }

    public void removeOnTrialCountChangedCallback(OnTrialCountChangedCallback callback) {
        if (impl != null) {
            impl.removeCallback(callback);
        }
    }

    public void canTrueMirror(Callback callback) {
        canTrueMirror(callback, FROM_VIRTUAL_THIRD_APP);
    }

    /**
     * With no implementation the callback runs at once and synchronously, so mirroring is never
     * blocked.
     */
    public void canTrueMirror(Callback callback, int from) {
        if (impl != null) {
            impl.canTrueMirror(callback, from);
        } else {
            callback.toTrueMirror();
        }
    }

    public void clearTrialCount() {
        if (impl != null) {
            impl.clearTrialCount();
        }
    }

    public void removePaid() {
        if (impl != null) {
            impl.removePaid();
        }
    }

    /**
     * Package-private entry point: it stores the hardware id and starts a pay-function request
     * that has its own 3000 ms timeout.
     */
    void requestUserPayFunction(String channel, String payHardwareId) {
        if (impl != null) {
            impl.requestUserPayFunction(channel, payHardwareId);
        }
    }

    public String getPayHardwareId() {
        if (impl != null) {
            return impl.getPayHardwareId();
        }
        return "";
    }

    public interface Callback {
        void toTrueMirror();
    }

    public interface OnTrialCountChangedCallback {
        void onTrialCountChanged(int count);
    }

    /**
     * Holds all pay and trial state. Response handling and listener notification are posted to the
     * main thread through CBThreadPoolExecutor.
     */
    static class TrueMirrorPayManagerImpl {

        /**
         * Used only to schedule the request timeout. Every response listener, including the one in
         * updateUserPayFunction, clears all pending posts, and that also cancels an outstanding
         * timeout.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public void onPxcConnectedChanged(boolean isConnected) {
        }
        /**
         * Read from preferences in the constructor. reduceTrialCount decrements before checking,
         * so the in-memory value can drop below zero while the stored value stays at 0.
         */
        private final AtomicInteger trialCount = new AtomicInteger(); // 默认10次
        final CustomMadeCache cache = new CustomMadeCache();
        /**
         * Null until the constructor parses a cached value or a request succeeds. The response
         * handlers replace it on the main thread.
         */
        UserPayFunctionResponse payFunctionResponse;
        /**
         * A plain list; notifyTrialCountChanged iterates over a copy, so a listener may add or
         * remove listeners while being notified.
         */
        private final List<OnTrialCountChangedCallback> callbacks = new ArrayList<>();

        /**
         * The cached response is parsed only for a non-empty link channel and a non-empty cached
         * string. Otherwise the response stays null and every pay query reports false.
         */
        TrueMirrorPayManagerImpl() {
            String channel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
            if (channel != null && channel.length() > 0) {
                String localCache = cache.b(channel);
                if (localCache != null && localCache.length() > 0) {
                    this.payFunctionResponse = GsonUtils.fromJson(localCache, UserPayFunctionResponse.class);
                }
                L.d("TrueMirrorPayManagerImpl", "newInstance linkChannel: " + channel + " local cache: " + localCache );
            }
            // A missing key yields 10 trials.
            trialCount.set(SpUtil.getInt(MainApplication.getInstance(), "key_trialCount", 10));
        }

        /**
         * Reports the raw count only while the pay function is open, unpaid and not expired;
         * otherwise 0. Example: open, unpaid, count 7 gives 7, while the same state with paid set
         * gives 0.
         */
        private int getTrialCount() {
            if (isPayFunctionOpen()) {
                if (!isPaid()) {
                    if (!isPaidExpired()) {
                        return trialCount.get();
                    }
                }
            }
            return 0;
        }

        void notifyTrialCountChanged() {
            // Posts to the main thread instead of calling directly, so listeners always run there,
            // whichever thread changed the count.
            CBThreadPoolExecutor.runOnMainThread(() -> {
                final ArrayList<OnTrialCountChangedCallback> callbacks = new ArrayList<>(this.callbacks);
                if (callbacks.size() > 0) {
                    // The count is worked out when the post runs, not when it was queued, so
                    // several quick changes may all report the latest value.
                    int trialCount = getTrialCount();
                    L.d("TrueMirrorPayManagerImpl", "callbackTrailCount() callbackSize: " + callbacks.size() + " callbackTrialCount: " + trialCount);
                    for (OnTrialCountChangedCallback callback : callbacks) {
                        callback.onTrialCountChanged(trialCount);
                    }
                }
            });
        }

        MirrorStandardDialog trialCountDialog;

        /**
         * The toast appears on every call, even when the dialog is already showing. Only the
         * dialog itself is kept from stacking.
         */
        void showTrialCountDialog(Callback callback) {
            CToast.systemShow(R.string.true_mirror_trail_count_toast);
            if (trialCountDialog != null) {
                if (trialCountDialog.isShowing()) {
                    return;
                }
            }
            // If the factory returns null, nothing is shown and the callback is never invoked.
            trialCountDialog = DialogFactory.createDialog(MirrorStandardDialog.class);
            if (trialCountDialog != null) {
                trialCountDialog.setCanceledOnTouchOutside(false);
                trialCountDialog.setCancelable(false);
                trialCountDialog.setTitle(R.string.hint);
                // Shows the raw counter rather than getTrialCount(), so the number shown does not
                // depend on the paid state.
                trialCountDialog.setContent(MainApplication.getInstance().getString(R.string.true_mirror_trail_count_dialog, "" + trialCount.get()));
                trialCountDialog.setCancelText(R.string.easy_conn_dialog_cancel);
                trialCountDialog.setEnterText(R.string.continue_trail);
                trialCountDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(int reason) {
                        // Dropping the reference lets the next call build a fresh dialog.
                        trialCountDialog = null;
                    }
                });
                trialCountDialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                    @Override
                    public void onCancelClick() {
                    }

                    @Override
                    public void onEnterClick() {
                        // Continues into mirroring. The count is not lowered here; only
                        // reduceTrialCount lowers it.
                        callback.toTrueMirror();
                    }
                });
                trialCountDialog.show();
            }
        }

        /**
         * A listener that is already registered is ignored. A new one gets the current count at
         * once on the calling thread, unlike the posted notifications.
         */
        void addCallback(OnTrialCountChangedCallback callback) {
            if (callbacks.contains(callback)) {
                return;
            }
            callbacks.add(callback);
            int trialCount = getTrialCount();
            callback.onTrialCountChanged(trialCount);
            L.d("TrueMirrorPayManagerImpl", "addOnTrialCountChangedCallback() callback: " + callback + " callbackTrialCount: " + trialCount);
        }

        void removeCallback(OnTrialCountChangedCallback callback) {
            boolean ret = callbacks.remove(callback);
            L.d("TrueMirrorPayManagerImpl", "removeOnTrialCountChangedCallback() callback: " + callback + " ret: " + ret);
        }

        /**
         * Returns true only when it actually set a positive count to zero, which also persists and
         * notifies. The response handlers use false to decide to send the notification themselves.
         */
        boolean clearTrialCount() {
            int count = trialCount.get();
            if (count <= 0) {
                L.w("TrueMirrorPayManagerImpl", "clearTrialCount() return because count: " + count);
                return false;
            }
            trialCount.set(0);
            SpUtil.put(MainApplication.getInstance(), "key_trialCount", trialCount.get());
            L.d("TrueMirrorPayManagerImpl", "clearTrialCount()");
            notifyTrialCountChanged();
            return true;
        }

        MirrorStandardDialog trialFinishDialog;
        /**
         * Single-button variant with no action listener, so it only informs the user and leads to
         * no callback.
         */
        void showTrialFinishDialog() {
            CToast.systemShow(R.string.true_mirror_trail_count_toast);
            if (trialFinishDialog != null) {
                if (trialFinishDialog.isShowing()) {
                    return;
                }
            }
            trialFinishDialog = DialogFactory.createDialog(MirrorStandardDialog.class);
            if (trialFinishDialog != null) {
                trialFinishDialog.setCanceledOnTouchOutside(false);
                trialFinishDialog.setCancelable(false);
                trialFinishDialog.setTitle(R.string.hint);
                trialFinishDialog.setContent(R.string.true_mirror_trail_finish_dialog);
                trialFinishDialog.setCenterEnterText(R.string.easy_conn_dialog_cancel);
                trialFinishDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(int reason) {
                        trialFinishDialog = null;
                    }
                });
                trialFinishDialog.show();
            }
        }

        /**
         * False when there is no response or no pay function, so an unknown state counts as
         * unpaid.
         */
        boolean isPaid() {
            if (payFunctionResponse != null) {
                UserPayFunctionResponse.PayFunction payFunction = payFunctionResponse.getPay_function();
                if (payFunction != null) {
                    if (payFunction.isPaid()) {
                        return true;
                    }
                }
            }
            return false;
        }

        boolean isPaidExpired() {
            // Reads the field once into a local so that the null check and the use see the same
            // object even if a response replaces it.
            UserPayFunctionResponse payFunctionResponse = this.payFunctionResponse;
            if (payFunctionResponse != null) {
                UserPayFunctionResponse.PayFunction payFunction = payFunctionResponse.getPay_function();
                if (payFunction != null) {
                    if (payFunction.isPaidExpired()) {
                        return true;
                    }
                }
            }
            return false;
        }

        void reduceTrialCount() {
            // Example: with a stored count of 1, the call sets 0, saves it and notifies. The next
            // call makes it -1, logs and returns without saving or notifying, and later calls keep
            // lowering only the in-memory value.
            int count = trialCount.decrementAndGet();
            if (count < 0) {
                L.w("TrueMirrorPayManagerImpl", "reduceTrialCount() no has trial count: " + count);
                return;
            }
            SpUtil.put(MainApplication.getInstance(), "key_trialCount", count);
            L.d("TrueMirrorPayManagerImpl", "reduceTrialCount() count: " + count);
            notifyTrialCountChanged();
        }

        /**
         * Acts only when the pay function is open and the channel is non-empty. It sets is_paid to
         * 0 on the held response and passes the re-serialized JSON to cache.a. Listeners are not
         * notified and the trial count is left unchanged.
         */
        void removePaid() {
            if (isPayFunctionOpen()) {
                final String channel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
                if (channel != null && channel.length() > 0) {
                    String data = "";
                    if (payFunctionResponse != null) {
                        UserPayFunctionResponse.PayFunction payFunction = payFunctionResponse.getPay_function();
                        if (payFunction != null) {
                            payFunction.setIs_paid(0);
                        }
                        data = GsonUtils.toJson(payFunctionResponse);
                        cache.a(channel, data);
                    }
                    L.d("TrueMirrorPayManagerImpl", "removePaid() linkChannel: " + channel + " mCacheResponse: " + data);
                }
            }
        }

        /**
         * Decision table: a closed switch, or paid and not expired, proceeds at once. Unpaid with
         * count 3 shows the trial dialog; unpaid with count 0 or below shows the finished dialog,
         * and so does paid but expired. In the unpaid branch the expired flag is not consulted.
         */
        void canTrueMirror(Callback callback, int from) {
            if (isPayFunctionOpen()) {
                if (!isPaid()) {
                    if (trialCount.get() > 0) {
                        showTrialCountDialog(callback);
                    } else {
                        showTrialFinishDialog();
                    }
                } else {
                    if (isPaidExpired()) {
                        showTrialFinishDialog();
                    } else {
                        callback.toTrueMirror();
                    }
                }
            } else {
                callback.toTrueMirror();
            }
        }

        boolean isPayFunctionOpen() {
            UserPayFunctionResponse payFunctionResponse = this.payFunctionResponse;
            if (payFunctionResponse != null) {
                UserPayFunctionResponse.PayFunction payFunction = payFunctionResponse.getPay_function();
                if (payFunction != null) {
                    if (payFunction.isOpen()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Refreshes the response without the timeout and without the fallback used by
         * requestUserPayFunction. On failure the held response is left as it was.
         */
        void updateUserPayFunction() {
            final String channel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
            L.d("TrueMirrorPayManagerImpl", "updateUserPayFunction() linkChannel: " + channel);
            if (channel == null || channel.length() <= 0) {
                return;
            }
            HttpApiBase<UserPayFunctionRequest, UserPayFunctionResponse> userPayFunction = new UserPayFunction();
            UserPayFunctionRequest request = new UserPayFunctionRequest("screenMirror", channel);
            userPayFunction.setBody(request);
            userPayFunction.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<UserPayFunctionResponse>(){
                @Override
                public void onFailure(Throwable throwable, String s) {
                    // Clearing here also cancels a pending timeout from requestUserPayFunction.
                    mainHandler.removeCallbacksAndMessages(null);
                }

                @Override
                public void onSuccess(UserPayFunctionResponse response, String json) {
                    mainHandler.removeCallbacksAndMessages(null);
                    // Assigns state and passes the channel and raw json to cache.a on the main
                    // thread, where the dialogs and listeners read it.
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        payFunctionResponse = response;
                        cache.a(channel, json);
                        // When paid, clearTrialCount notifies on its own and the early return
                        // avoids a second notification. If the count was already 0 or below, it
                        // returns false and the notification below is sent instead.
                        if (isPayFunctionOpen()) {
                            if (isPaid()) {
                                boolean ret = clearTrialCount();
                                if (ret) {
                                    return;
                                }
                            }
                        }
                        notifyTrialCountChanged();
                    });
                }
            });
            userPayFunction.post();
        }

        void requestUserPayFunction(String channel, String payHardwareId) {
            // Stored as "channel.id"; for example, channel "abc" and id "123" are saved as
            // "abc.123".
            String payHardwareIdTmp = channel + "." + payHardwareId;
            SpUtil.put(MainApplication.getInstance(), "key_payHardwareId", payHardwareIdTmp);
            L.d("TrueMirrorPayManagerImpl", "requestUserPayFunction() channel: " + channel + " trialCount: " + trialCount.get());
            HttpApiBase.JsonHttpResponseListener<UserPayFunctionResponse> jsonHttpResponseListener = new HttpApiBase.JsonHttpResponseListener<UserPayFunctionResponse>() {
                // Parses the built-in JSON only when no response is held, so a cached or earlier
                // response wins. Listeners are notified either way.
                private void useDefaultResponse() {
                    if (payFunctionResponse == null) {
                        String defaultJson = "\n    {\n        \"pay_function\":{\n            \"function_name\":\"screenMirror\",\n            \"switch_id\":26,\n            \"switch_value\":0\n        }\n    }\n";
                        payFunctionResponse = GsonUtils.fromJson(defaultJson, UserPayFunctionResponse.class);
                    }
                    notifyTrialCountChanged();
                }

                @Override
                public void onFailure(Throwable throwable, String s) {
                    mainHandler.removeCallbacksAndMessages(null);
                    // Applies the fallback on the main thread, as the success path does with its
                    // state changes.
                    CBThreadPoolExecutor.runOnMainThread(()->{
                        useDefaultResponse();
                    });
                }

                @Override
                public void onSuccess(UserPayFunctionResponse response, String json) {
                    mainHandler.removeCallbacksAndMessages(null);
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        payFunctionResponse = response;
                        cache.a(channel, json);
                        if (isPayFunctionOpen()) {
                            if (isPaid()) {
                                boolean ret = clearTrialCount();
                                if (ret) {
                                    return;
                                }
                            }
                        }
                        notifyTrialCountChanged();
                    });
                }
            };
            HttpApiBase<UserPayFunctionRequest, UserPayFunctionResponse> userPayFunction = new UserPayFunction();
            UserPayFunctionRequest request = new UserPayFunctionRequest("screenMirror", channel);
            userPayFunction.setBody(request);
            userPayFunction.setOnJsonHttpResponseListener(jsonHttpResponseListener);
            userPayFunction.post();
            // 请求超时则按失败处理
            mainHandler.removeCallbacksAndMessages(null);
            final int waitTime = 3000;
            // If no response has arrived after 3000 ms, this runs. A response that comes first
            // clears this post through removeCallbacksAndMessages.
            mainHandler.postDelayed(() -> {
                // Detaching the listener first means a response arriving after the timeout no
                // longer reaches these handlers.
                userPayFunction.setOnJsonHttpResponseListener(null);
                // Sends the timeout through the same failure path, which applies the fallback
                // response.
                jsonHttpResponseListener.onFailure(new SocketTimeoutException("custom wait timeout"), null);
            }, waitTime);
            L.d("TrueMirrorPayManagerImpl", "wait request timeout: " + waitTime);
        }

        /**
         * Returns the combined value saved by requestUserPayFunction, or "" if it has never run.
         */
        public String getPayHardwareId() {
            return SpUtil.getString(MainApplication.getInstance(), "key_payHardwareId", "");
        }
    }

}
