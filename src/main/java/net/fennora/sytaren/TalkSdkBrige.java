package net.fennora.sytaren;

import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;

/**
 * Follows the user's own push-to-talk for EcManager.reqSpeak / stopSpeak: idle until a speak
 * request starts, and idle again when it fails or speaking stops.
 */
public class TalkSdkBrige extends SafeImCallback {
    private static final TalkSdkBrige sInstance = new TalkSdkBrige();
    private volatile boolean mIdle = true;

    public static TalkSdkBrige get() {
        return sInstance;
    }

    public boolean isIdle() {
        return mIdle;
    }

    @Override
    public void onPreReqSpeak(int type, int way) {
        mIdle = false;
    }

    @Override
    public void onReqSpeakResp(IResult resp, int way, boolean success, String roomId, String speaker,
                               int executionId, int socketAddr, int userId) {
        // A successful response leaves the state busy until speaking stops.
        if (!success) {
            mIdle = true;
        }
    }

    @Override
    public void onPreStopSpeak() {
        // Idle from the moment the stop begins, and again when it is confirmed.
        mIdle = true;
    }

    @Override
    public void onStopSpeak(IResult resp) {
        mIdle = true;
    }
}
