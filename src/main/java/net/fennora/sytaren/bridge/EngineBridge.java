/*
 * Lazy singleton that forwards voice-engine queries to an implementation class, found by
 * reflection at first use, whose name is its own with an Impl suffix. If that class is absent or
 * cannot be built, the error is logged once and every query answers false.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.utils.L;

/**
 * 语音引擎能力（唤醒、语音识别开关、初始化状态）
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class EngineBridge implements EngineBridgeInterface {
    private static final String TAG = "EngineBridge";
    private static EngineBridgeInterface sInstance;
    private EngineBridgeInterface mImpl;

    private EngineBridge() {
        // Builds the name net.fennora.sytaren.bridge.EngineBridgeImpl from this class's runtime
        // name. newInstance needs that class to have an accessible no-argument constructor.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (EngineBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    /**
     * The second null check inside the lock stops two first callers from both constructing the
     * bridge.
     */
    public static EngineBridgeInterface getImpl() {
        if (sInstance == null) {
            synchronized (EngineBridge.class) {
                if (sInstance == null) {
                    sInstance = new EngineBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean supportSpeechWakeup() {
        return mImpl != null ? mImpl.supportSpeechWakeup() : false;
    }

    @Override
    public boolean disableVr() {
        return mImpl != null ? mImpl.disableVr() : false;
    }

    @Override
    public boolean supportGlobalMVW() {
        return mImpl != null ? mImpl.supportGlobalMVW() : false;
    }

    @Override
    public boolean isEngineInitSuccess() {
        return mImpl != null ? mImpl.isEngineInitSuccess() : false;
    }
}
