/*
 * Runs third-party social login and account binding through UmengBridge, and turns the outcome
 * into caller callbacks, toasts and dismissal of the shared progress dialog. login or bind stores
 * the activity weakly, along with the mode and the caller's listener. It then starts OAuth
 * verification and queues a fallback dismiss for 5000 ms later. Every bridge call reuses one
 * UmengAuthListener. Its handlers set isLoginComplete, chain on to fetching user info or removing
 * the stored authorization, and post UI work to a main-looper handler. Because the instance is
 * shared, a new auth call replaces the previous activity, mode and listener.
 */
package net.fennora.sytaren.umeng;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.bridge.UmengAuthListener;
import net.fennora.sytaren.bridge.UmengBridge;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class UmengAccounts {
    private static final String TAG = "UmengAccounts";
    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_BIND = 2;
    /**
     * Searched for as text inside the throwable's message in onError; a match replaces the generic
     * failure toast with the auth-error or not-installed string.
     */
    private static final int APPLICATION_NOT_INSTALLED = 2008;
    private static final int WHAT_DISMISS_PROGRESS = 1;
    private static final int WHAT_SHOW_MESSAGE = 2;
    private WeakReference<Activity> mActivityReference;
    private UmengLoginListener mLoginListener;
    private int mType;
    private static UmengAccounts sInstance;
    /**
     * Every auth callback sets this, and auth and onResume clear it, so an onResume that follows a
     * callback skips its delayed dismiss.
     */
    private boolean isLoginComplete = false;

    /**
     * Bound to the main looper, so dialog dismissal and toasts run on the UI thread whatever
     * thread the bridge calls back on; the handler holds this instance only weakly.
     */
    private final Handler mHandler = new UmengAccountsHandler(this, Looper.getMainLooper());

    private final UmengAuthListener mAuthListener = new UmengAuthListener() {
        @Override
        public void onStart(SharePlatform platform) {
            L.d(TAG, "onStart() platform " + platform);
        }

        @Override
        public void onComplete(SharePlatform platform, int action, Map<String, String> info) {
            L.d(TAG, "onComplete() platform " + platform + " action: " + action);
            isLoginComplete = true;
            // Action 0 chains to getPlatformInfo with this same listener, so its result comes back
            // here. Action 1 only forwards to the caller. Action 2 also dismisses the progress
            // dialog and removes the stored authorization before forwarding. Any other value only
            // sets the flag.
            switch (action) {
                case 0:
                    // 授权成功，准备获取用户信息
                    Activity activity = getActivity();
                    // If the weakly held activity has been collected, the flow stops here and only
                    // the fallback dismiss queued by auth remains.
                    if (activity != null) {
                        UmengBridge bridge = UmengBridge.getImpl();
                        bridge.getPlatformInfo(activity, platform, mAuthListener);
                    }
                    break;
                case 1:
                    if (mLoginListener != null) {
                        mLoginListener.onLoginSuccess(platform, action, info);
                    }
                    break;
                case 2:
                    mHandler.sendEmptyMessage(WHAT_DISMISS_PROGRESS);
                    Activity activity1 = getActivity();
                    if (activity1 != null) {
                        UmengBridge bridge = UmengBridge.getImpl();
                        bridge.deleteOauth(activity1, platform, mAuthListener);
                    }
                    if (mLoginListener != null) {
                        mLoginListener.onLoginSuccess(platform, action, info);
                    }
                    break;
            }
        }

        @Override
        public void onError(SharePlatform platform, int action, Throwable t) {
            L.e(TAG, t, "onError() platform " + platform + " action: " + action);
            isLoginComplete = true;
            mHandler.sendEmptyMessage(WHAT_DISMISS_PROGRESS);
            Activity activity = getActivity();
            if (activity != null) {
                // Example: with mType TYPE_BIND and a message containing 2008, WEIXIN gets
                // auth_error and any other platform gets qq_not_install_error. Without 2008 the
                // bind-failure text stays. After clearListener, mType is -1, so the login wording
                // is chosen.
                String message = mType == TYPE_BIND ? activity.getString(R.string.system_bind_fail)
                        : activity.getString(R.string.system_login_fail);
                if (t != null && t.getMessage() != null && t.getMessage().contains(String.valueOf(APPLICATION_NOT_INSTALLED))) {
                    if (platform == SharePlatform.WEIXIN) {
                        message = activity.getString(R.string.auth_error);
                    } else {
                        message = activity.getString(R.string.qq_not_install_error);
                    }
                }
                mHandler.obtainMessage(WHAT_SHOW_MESSAGE, message).sendToTarget();
                UmengBridge bridge = UmengBridge.getImpl();
                // Removes the platform's stored authorization after the failure; this call also
                // reports back through mAuthListener.
                bridge.deleteOauth(activity, platform, mAuthListener);
            }
            // The caller hears about the failure even when the activity is gone; a null throwable
            // gives an empty reason string.
            if (mLoginListener != null) {
                mLoginListener.onLoginFail(platform, action, t == null ? "" : t.getMessage());
            }
        }

        // Unlike onError, a cancel is not forwarded to mLoginListener; only the toast and the
        // dialog dismissal report it.
        @Override
        public void onCancel(SharePlatform platform, int action) {
            L.d(TAG, "onCancel() platform " + platform + " action: " + action);
            isLoginComplete = true;
            mHandler.sendEmptyMessage(WHAT_DISMISS_PROGRESS);
            Activity activity = getActivity();
            if (activity != null) {
                String message = mType == TYPE_BIND ? activity.getString(R.string.system_bind_cancel)
                        : activity.getString(R.string.system_login_cancel);
                mHandler.obtainMessage(WHAT_SHOW_MESSAGE, message).sendToTarget();
                UmengBridge bridge = UmengBridge.getImpl();
                bridge.deleteOauth(activity, platform, mAuthListener);
            }
        }
    };

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * threads that both passed the first check from each creating one.
     */
    public static UmengAccounts getInstance() {
        if (sInstance == null) {
            synchronized (UmengAccounts.class) {
                if (sInstance == null) {
                    sInstance = new UmengAccounts();
                }
            }
        }
        return sInstance;
    }

    private UmengAccounts() {

    }

    /**
     * If an auth callback has arrived since the last auth or onResume, only the flag is reset.
     * Otherwise the progress dialog is dismissed after 2000 ms, so it does not stay up when no
     * callback comes.
     */
    public void onResume() {
        if (isLoginComplete) {
            isLoginComplete = false;
        } else {
            mHandler.sendEmptyMessageDelayed(WHAT_DISMISS_PROGRESS, 2000);
        }
    }

    public void login(Activity activity, SharePlatform platform, UmengLoginListener listener) {
        auth(activity, TYPE_LOGIN, platform, listener);
    }

    public void bind(Activity activity, SharePlatform platform, UmengLoginListener listener) {
        auth(activity, TYPE_BIND, platform, listener);
    }

    /**
     * Overwrites the shared activity, mode and listener, so a second call before the first flow
     * ends sends the first flow's results to the second listener. Callbacks do not cancel the 5000
     * ms dismiss, so it fires even after a success.
     */
    private void auth(Activity activity, int type, SharePlatform platform, UmengLoginListener listener) {
        L.d(TAG, "auth() activity:" + activity + " type:" + type + " platform:" + platform + " listener:" + listener);
        mActivityReference = new WeakReference<>(activity);
        mType = type;
        mLoginListener = listener;
        isLoginComplete = false;
        UmengBridge bridge = UmengBridge.getImpl();
        bridge.doOauthVerify(activity, platform, mAuthListener);
        mHandler.sendEmptyMessageDelayed(WHAT_DISMISS_PROGRESS, 5000);
    }

    /**
     * Later callbacks then reach no caller, and failure and cancel toasts fall back to the login
     * wording because mType is no longer TYPE_BIND.
     */
    public void clearListener() {
        L.ps(TAG, "clearListener()");
        mType = -1;
        mLoginListener = null;
    }

    /**
     * Returns null before the first auth call and after the activity has been garbage collected.
     */
    private Activity getActivity() {
        if (mActivityReference != null) {
            return mActivityReference.get();
        } else {
            return null;
        }
    }

    private static class UmengAccountsHandler extends WeakReferenceHandler<UmengAccounts> {

        UmengAccountsHandler(UmengAccounts mInstance, Looper looper) {
            super(mInstance, looper);
        }

        /**
         * Dismissal runs whether or not the owning instance is still alive. A toast is shown only
         * while the instance is reachable and its text is non-empty.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DISMISS_PROGRESS:
                    SytarenDialogUtil.dismiss();
                    break;
                case WHAT_SHOW_MESSAGE:
                    if (mWeakReferenceInstance.get() != null) {
                        String message = (String) msg.obj;
                        if (TextUtils.isEmpty(message)) {
                            return;
                        }
                        UmengAccounts instance = mWeakReferenceInstance.get();
                        if (instance != null) {
                            MToast.show(message);
                        }
                    }
            }
        }
    }

}
