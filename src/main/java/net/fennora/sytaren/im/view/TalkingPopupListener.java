package net.fennora.sytaren.im.view;

import android.content.Context;

import net.fennora.sytaren.common.base.ImDispatcher;

/**
 * What every talking popup does on its dialog's actions: the countdown's end, a tap, the request
 * timeout and the error view's timer close it; closing it ends the user's turn to speak (the
 * microphone goes back to the room) and plays the end tone.
 */
abstract class TalkingPopupListener implements MirrorTalkieDialog.OnActionListener {

    /** Closes the popup this listener belongs to. */
    abstract void close();

    /** The popup's dialog is gone. */
    abstract void onClosed();

    @Override
    public void onCountdownFinish() {
        close();
    }

    @Override
    public void onErrorViewTimerRemove() {
        close();
    }

    @Override
    public void onTalkingDialogClick(int viewState) {
        close();
    }

    @Override
    public void onDialogStop(Context context, boolean switchOnDestroy, boolean isRequestError) {
        // Clears the owner's field first, so a new show during what follows builds a fresh dialog.
        onClosed();
        // After a refused request the user never got to speak, so stopping is skipped and only the
        // tone plays.
        if (!isRequestError) {
            ImDispatcher.get().stopSpeak(0, true);
            ImDispatcher.get().sendStopVoice2Car();
        }
        if (switchOnDestroy && context != null) {
            // The application context, so the sound thread holds no reference to the closing
            // dialog's context.
            final Context app = context.getApplicationContext();
            new Thread(() -> HintSoundPlayer.playStop(app, isRequestError), "talkie-hint").start();
        }
    }
}
