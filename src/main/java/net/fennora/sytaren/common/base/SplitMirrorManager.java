/*
 * Provides one process-wide entry point for split-screen mirroring, built around a single
 * SplitMirrorImageManager. initSplitDisplay creates that manager once and registers rotation and
 * screen-state listeners that feed it. restart, stop and orientation requests are posted to the
 * main thread before they reach the manager. This class is also the manager's listener, and it
 * re-posts each callback to the main thread for the outer listener set by
 * setOnSplitMirrorListener. supportSplitMirror decides availability from the client overlay flag
 * and the screen aspect ratio, with a debug override.
 */
package net.fennora.sytaren.common.base;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.view.Surface;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.RotationBridge;
import net.fennora.sytaren.bridge.RotationBridgeInterface;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

/**
 * 分屏投屏相关
 */
public class SplitMirrorManager implements SplitMirrorManagerInterface, OnSplitMirrorListener {
    private static final String TAG = "SplitMirrorManager";

    /**
     * Both flags must be true for split mirroring outside the debug override.
     */
    private boolean clientSupportMirrorOverlay = false;
    private boolean screenSizeSupportSplitMirror = false;
    private int productType;
    private boolean isLand;
    private OnSplitMirrorListener mListener;

    @Override
    public boolean supportSplitMirror() {
        boolean result;
        // The debug override applies only when productType is 0 and isLand is set.
        if (DebugManager.get().isSplitMirrorEnabled() && productType == 0 && isLand) {
            result = true;
        } else {
            result = clientSupportMirrorOverlay && screenSizeSupportSplitMirror;
        }
        return result;
    }

    public void setClientSupportOverlay(boolean supportOverlay, int productType, boolean isLand) {
        L.d(TAG, "setClientSupportOverlay() supportOverlay:" + supportOverlay + ", productType:" + productType + ", isLand:" + isLand);
        this.clientSupportMirrorOverlay = supportOverlay;
        this.productType = productType;
        this.isLand = isLand;
    }

    public void setRVSize(int w, int h) {
        // The division is in floating point. For example, 1920x720 gives 2.667 and is supported,
        // while 1280x800 gives 1.6 and is not. h = 0 gives Infinity, or NaN when w is also 0.
        float r = w * 1.F / h;
        screenSizeSupportSplitMirror = isPanoramicScreen(r);
        L.d(TAG, "setRVSize() width:" + w + ", height:" + h + ", screenSizeSupportSplitMirror:" + screenSizeSupportSplitMirror);
    }

    // 宽高比不小于约 5:3 视为支持分屏
    private static boolean isPanoramicScreen(float r) {
        // This literal rounds to the same float as 5/3, so 1280x768 (ratio 1.6666666) passes.
        return r >= 1.6666666F;
    }

    private SplitMirrorImageManager mManager;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile SplitMirrorManager sInstance = null;

    private SplitMirrorManager() {
    }

    public static SplitMirrorManagerInterface getInstance() {
        if (sInstance == null) {
            synchronized (SplitMirrorManager.class) {
                if (sInstance == null) {
                    sInstance = new SplitMirrorManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 分屏显示器初始化
     *
     * @param config 分屏设置
     */
    @Override
    public void initSplitDisplay(SplitMirrorConfig config) {
        // Later calls are ignored, along with their config, until release clears mManager.
        if (mManager != null) {
            L.e(TAG, "initSplitDisplay() return because mManager:" + mManager);
            return;
        }
        L.d(TAG, "initSplitDisplay() " + config);
        mManager = new SplitMirrorImageManager(config, this);
        // These registrations feed rotation and screen state into the manager, and release removes
        // them.
        RotationBridge.getImpl().addPhoneRotationChangedCallback(MainApplication.getInstance(), mRotationWatcher);
        ScreenBrightnessUtils.addScreenListener(mScreenStateUpdateListener);
    }

    @Override
    public void setOnSplitMirrorListener(OnSplitMirrorListener listener) {
        mListener = listener;
    }

    @Override
    public void setMediaProjection(MediaProjection mediaProjection) {
        L.d(TAG, "setMediaProjection() mediaProjection:" + mediaProjection);
        // A projection given before initSplitDisplay is dropped, not stored.
        if (mManager != null) {
            mManager.setMediaProjection(mediaProjection);
        }
    }

    @Override
    public boolean canTrueMirror() {
        return mManager != null && mManager.canTrueMirror();
    }

    @Override
    public boolean onMirroring() {
        boolean onMirroring = mManager != null && mManager.onMirroring();
        L.d(TAG, "onMirroring: " + onMirroring);
        return onMirroring;
    }

    @Override
    public void restartMirror() {
        // Restarting defaults to animating.
        restartMirror(true);
    }

    @Override
    public void restartMirror(boolean useAnim) {
        L.d(TAG, "restartMirror() useAnim:" + useAnim);
        // Posted to the main thread, so this returns before the restart runs, and mManager is
        // checked only when the task runs.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (mManager != null) {
                mManager.restartMirror(useAnim);
            }
        });
    }

    @Override
    public void stopMirror() {
        stopMirror(true);
    }

    @Override
    public void stopMirror(boolean useAnim) {
        L.d(TAG, "stopMirror() useAnim:" + useAnim);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (mManager != null) {
                // A normal stop keeps the virtual display, so restartMirror can resize it.
                mManager.stopMirror(useAnim, false);
            }
        });
    }

    @Override
    public void setSplitMirrorPosition(SplitMirrorPosition position) {
        L.d(TAG, "setSplitMirrorPosition() position:" + position);
        if (mManager != null) {
            mManager.setSplitMirrorPosition(position);
        }
    }

    @Override
    public SplitMirrorPosition getSplitMirrorPosition() {
        // Returns null before initSplitDisplay or after release.
        if (mManager != null) {
            return mManager.getSplitMirrorPosition();
        }
        return null;
    }

    public void releaseMemory() {
        if (mManager != null) {
            mManager.releaseMemory();
        }
    }

    @Override
    public void release() {
        L.d(TAG, "release() mManager:" + mManager);
        // Clearing mManager lets initSplitDisplay run again. The listeners are removed even if
        // init never ran.
        if (mManager != null) {
            mManager.release();
            mManager = null;
        }
        RotationBridge.getImpl().removePhoneRotationChangedCallback(mRotationWatcher);
        ScreenBrightnessUtils.removeScreenListener(mScreenStateUpdateListener);
    }

    private void setOrientation(int orientation) {
        L.d(TAG, "setOrientation() orientation:" + orientation);
        // Rotation callbacks come in through this method, and the orientation change is applied on
        // the main thread.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (mManager != null) {
                mManager.setOrientation(orientation);
            }
        });
    }

    @Override
    public void onStartMirror(Rect rect, boolean isPortrait, SplitMirrorPosition position, boolean useAnim) {
        // mListener is read when the posted task runs, so a listener cleared in between receives
        // nothing.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (mListener != null) {
                mListener.onStartMirror(rect, isPortrait, position, useAnim);
            }
        });
    }

    @Override
    public void onMirror(Bitmap bitmap) {
        // The bitmap is the image manager's cached instance, so later frames of the same size
        // write into this same object.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (mListener != null) {
                mListener.onMirror(bitmap);
            }
        });
    }

    @Override
    public void onSplitMirrorPositionChanged(SplitMirrorPosition position) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (mListener != null) {
                mListener.onSplitMirrorPositionChanged(position);
            }
        });
    }

    @Override
    public void onStopMirror(boolean isPortrait, SplitMirrorPosition position, boolean useAnim) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (mListener != null) {
                mListener.onStopMirror(isPortrait, position, useAnim);
            }
        });
    }

    /**
     * These calls go straight to the manager and are not posted to the main thread.
     */
    private final ScreenBrightnessUtils.OnScreenStateUpdateListener mScreenStateUpdateListener = new ScreenBrightnessUtils.OnScreenStateUpdateListener() {
        @Override
        public void whenScreenOff() {
            if (mManager != null) {
                mManager.whenScreenOff();
            }
        }

        @Override
        public void whenScreenUserPresent() {
            if (mManager != null) {
                mManager.whenScreenUserPresent();
            }
        }
    };

    private final RotationBridgeInterface.OnPhoneRotationChangedCallback mRotationWatcher = new RotationBridgeInterface.OnPhoneRotationChangedCallback() {
        @Override
        public void onRotationChanged(int rotation) {
            L.d(TAG, "onRotationChanged() rotation:" + formatRotation(rotation));
            // Rotations 0 and 180 map to portrait and 90 and 270 to landscape. Any other value is
            // ignored.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                setOrientation(ORIENTATION_PORTRAIT);
            } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                setOrientation(ORIENTATION_LANDSCAPE);
            }
        }
    };

    /**
     * Used for logging. Unknown values print as ROTATION_0.
     */
    public static String formatRotation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_270:
                return "ROTATION_270";
            case Surface.ROTATION_180:
                return "ROTATION_180";
            case Surface.ROTATION_90:
                return "ROTATION_90";
            default:
                return "ROTATION_0";
        }
    }

}
