package net.fennora.sytaren.bridge;

import net.fennora.sytaren.utils.L;

/**
 * 语音进入/加入对讲房间
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class TalkieBridge implements TalkieBridgeInterface {
    private static final String TAG = "TalkieBridge";
    private static TalkieBridgeInterface sInstance;
    private TalkieBridgeInterface mImpl;

    private TalkieBridge() {
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            mImpl = (TalkieBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
    }

    /**
     * Called getmImpl, unlike getImpl on the other bridges; callers must use this name.
     */
    public static TalkieBridgeInterface getmImpl() {
        if (sInstance == null) {
            synchronized (TalkieBridge.class) {
                if (sInstance == null) {
                    sInstance = new TalkieBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onSpeechEnterRoom(String chatCode, boolean isPrivate, int from) {
        // Without an implementation the room request is dropped with no feedback.
        if (mImpl != null) {
            mImpl.onSpeechEnterRoom(chatCode, isPrivate, from);
        }
    }

    @Override
    public void onSpeechJoinRoom(String chatCode, int from) {
        if (mImpl != null) {
            mImpl.onSpeechJoinRoom(chatCode, from);
        }
    }
}
