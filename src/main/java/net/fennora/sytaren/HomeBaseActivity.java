/*
 * Ties the home screen to three event sources: car link callbacks registered in onCreate and
 * removed in onDestroy, talkie playback events from IMVoicePlayer, and phone call state. Playback
 * events may arrive off the UI thread and are forwarded to whichever fragment ActivityBridge
 * reports on top at that moment. Call events pause and resume that same player. The cover and exit
 * helpers read the link state from the inherited mPxcForCar and the cover view from the inherited
 * mCoverRoot. Subclasses extend onPXCConnectStateChange to act on the link.
 */
package net.fennora.sytaren;

import android.os.Bundle;
import android.text.TextUtils;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.IBaseActivityImpl;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.inter.IPhoneListener;
import net.fennora.sytaren.sdk_communication.RemoveableRunnable;
import net.fennora.sytaren.speech.tts.IMVoicePlayer;
import net.fennora.sytaren.utils.L;

/**
 * The home activity's base: it follows the car link (onPXCConnectStateChange on every connect and
 * disconnect of the car pair), hears the talkie playback (onPlayIm*), and shows or removes the
 * cover that hides the phone screen while the car shows it in split-screen mode. As the phone
 * listener (PhoneListenerUtils) it holds the talkie playback during a call and lets it go on
 * when the call ends.
 */
public abstract class HomeBaseActivity extends BaseActivity implements OnImPlayingListener, IPhoneListener {
    private static final String TAG = "HomeBaseActivity";

    /**
     * Two fixed instances, one per direction, so onDestroy can pass the very objects registered in
     * onCreate back to the remove calls.
     */
    private final RemoveableRunnable mOnCarConnect = new StateRunnable(true);
    private final RemoveableRunnable mOnCarDisconnect = new StateRunnable(false);

    /**
     * Turns a link event into an onPXCConnectStateChange call, with the direction fixed at
     * construction. removeWhenExecute returns false so the runnable stays registered and fires on
     * every connect or disconnect, not only the first.
     */
    private final class StateRunnable extends RemoveableRunnable {
        private final boolean connected;

        StateRunnable(boolean connected) {
            this.connected = connected;
        }

        @Override
        public void run() {
            onPXCConnectStateChange(connected);
        }

        @Override
        public boolean removeWhenExecute() {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPxcForCar.addConnectCallBack(mOnCarConnect);
        mPxcForCar.addDisconnectCallBack(mOnCarDisconnect);
        // From here the player reports to this activity; onDestroy sets the listener back to null
        // so a finished activity gets no more playback events.
        IMVoicePlayer.getInstance(this).setOnPlayingListener(this);
    }

    @Override
    protected void onDestroy() {
        mPxcForCar.removeConnectCallBack(mOnCarConnect);
        mPxcForCar.removeDisconnectCallBack(mOnCarDisconnect);
        IMVoicePlayer.getInstance(this).setOnPlayingListener(null);
        super.onDestroy();
    }

    /**
     * The car pair connected or disconnected (called on the link's thread).
     */
    public void onPXCConnectStateChange(boolean pxcConnected) {
        L.d(TAG, "onPXCConnectStateChange " + pxcConnected);
    }

    @Override
    public void onPlayImStart(String userId) {
        // The top fragment is looked up on the calling thread and only the call is posted; with no
        // fragment on top the event is dropped, not queued.
        BaseFragment top = ActivityBridge.getImpl().getTopFragment();
        if (top != null) {
            runOnUiThread(() -> top.onPlayImStart(userId));
        }
    }

    @Override
    public void onPlayImPause() {
        BaseFragment top = ActivityBridge.getImpl().getTopFragment();
        if (top != null) {
            runOnUiThread(top::onPlayImPause);
        }
    }

    @Override
    public void onPlayImEnd() {
        BaseFragment top = ActivityBridge.getImpl().getTopFragment();
        if (top != null) {
            runOnUiThread(top::onPlayImEnd);
        }
    }

    @Override
    public void onPhoneRinging(String number) {
        L.d(TAG, "onPhoneRinging");
        IMVoicePlayer.getInstance(this).pausePlay();
    }

    @Override
    public void onPhoneAnswer(String number) {
        L.d(TAG, "onPhoneAnswer");
        // Both ringing and answering pause playback, so a call answered without a ringing event
        // still stops it.
        IMVoicePlayer.getInstance(this).pausePlay();
    }

    @Override
    public void onPhoneEnd() {
        L.d(TAG, "onPhoneEnd");
        IMVoicePlayer player = IMVoicePlayer.getInstance(this);
        // Only a paused player is resumed, so ending a call while nothing was held leaves playback
        // as it is.
        if (player.isPause()) {
            player.resume();
            player.notifyPlay();
        }
    }

    /**
     * Covers the phone screen (lock cover) while the car shows the app.
     */
    public void showCover(String from) {
        L.d(TAG, "showCover from " + from);
        // Runs on the caller's thread, unlike removeCover; with no cover view nothing happens.
        if (mCoverRoot != null) {
            mCoverRoot.addToCover();
        }
    }

    /**
     * Removes the cover; on the UI thread, as the link's disconnect calls it on its own thread.
     */
    public void removeCover() {
        runOnUiThread(() -> {
            // The check runs inside the posted block, so a cover hidden in the meantime is not
            // hidden a second time.
            if (mCoverRoot != null && mCoverRoot.isShowing()) {
                L.d(TAG, "removeCover");
                mCoverRoot.onHide();
            }
        });
    }

    /**
     * True while the phone shows this app itself, not an app opened from the car.
     */
    public boolean isNotOpenApp() {
        String foreground = IBaseActivityImpl.getInstance(this).getForegroundPackageName();
        // An unknown foreground, an empty or null name, counts as this app.
        return TextUtils.isEmpty(foreground) || TextUtils.equals(foreground, getPackageName());
    }

    /**
     * Leaves the home: to the background while the car is linked, otherwise the activity ends.
     */
    public void exit() {
        // While linked the task only goes to the background, which keeps the activity and its link
        // callbacks alive; otherwise finish ends it and onDestroy unregisters them.
        if (mPxcForCar.isConnecting()) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    /**
     * Hook for the MIUI 13 network hint; nothing to show by default.
     */
    protected void showAdapterForMiui13() {
    }
}
