/*
 * Singleton proxy for the push registration and third-party sign-in SDK. getImpl builds it on the
 * first call under the class lock, and the constructor tries once to create the Impl. Unlike the
 * other proxies, it returns the concrete class, so callers also reach the ACTION_ constants
 * through it. With no Impl, the authorize and profile steps report failure through the listener,
 * while deleteOauth stays silent.
 */
package net.fennora.sytaren.bridge;

import android.app.Activity;

import net.fennora.sytaren.utils.L;

/**
 * Proxy for the push and third-party sign-in SDK, loaded as "<this class name>Impl" by reflection.
 * Without it there is no registration id, and every sign-in step ends at once through the
 * listener's onError, so the login screens carry on; there is then no authorization to delete.
 */
public class UmengBridge implements UmengBridgeInterface {
    private static final String TAG = "UmengBridge";
    /** 授权动作：授权 */
    public static final int ACTION_AUTHORIZE = 0;
    /** 授权动作：取消授权 */
    public static final int ACTION_DELETE = 1;
    /** 授权动作：获取用户资料 */
    public static final int ACTION_GET_PROFILE = 2;
    /**
     * Typed as UmengBridge rather than the interface, which lets getImpl return the concrete
     * class.
     */
    private static UmengBridge sInstance;
    /**
     * Null after a failed load; each method branches on it.
     */
    private UmengBridgeInterface mImpl;

    private UmengBridge() {
        // Gives net.fennora.sytaren.bridge.UmengBridgeImpl.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (UmengBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static UmengBridge getImpl() {
        if (sInstance == null) {
            synchronized (UmengBridge.class) {
                // The repeated check inside the lock means only one proxy is built.
                if (sInstance == null) {
                    sInstance = new UmengBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public String getRegistrationId() {
        // Null means no registration id is available.
        return mImpl != null ? mImpl.getRegistrationId() : null;
    }

    @Override
    public void release() {
        if (mImpl != null) {
            mImpl.release();
        }
    }

    @Override
    public void uploadUmengToken(String deviceToken) {
        if (mImpl != null) {
            mImpl.uploadUmengToken(deviceToken);
        }
    }

    @Override
    public void doOauthVerify(Activity activity, SharePlatform platform, UmengAuthListener listener) {
        if (mImpl != null) {
            mImpl.doOauthVerify(activity, platform, listener);
        } else {
            // Sends onError with action 0, so the sign-in screen gets an answer instead of
            // waiting.
            unsupported(platform, ACTION_AUTHORIZE, listener);
        }
    }

    @Override
    public void getPlatformInfo(Activity activity, SharePlatform platform, UmengAuthListener listener) {
        if (mImpl != null) {
            mImpl.getPlatformInfo(activity, platform, listener);
        } else {
            // Same fallback with action 2, the profile step.
            unsupported(platform, ACTION_GET_PROFILE, listener);
        }
    }

    @Override
    public void deleteOauth(Activity activity, SharePlatform platform, UmengAuthListener listener) {
        // There is no else branch, so without an Impl the listener gets no callback at all.
        if (mImpl != null) {
            mImpl.deleteOauth(activity, platform, listener);
        }
    }

    /**
     * Calls onError once with an UnsupportedOperationException; with a null listener it does
     * nothing. For example, getPlatformInfo with WEIXIN leads to onError(WEIXIN, 2, exception).
     */
    private static void unsupported(SharePlatform platform, int action, UmengAuthListener listener) {
        if (listener != null) {
            listener.onError(platform, action, new UnsupportedOperationException("third-party sign-in is not available"));
        }
    }
}
