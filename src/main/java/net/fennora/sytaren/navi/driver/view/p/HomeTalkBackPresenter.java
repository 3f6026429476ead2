package net.fennora.sytaren.navi.driver.view.p;

import android.content.Context;

import net.fennora.sytaren.mirror.MirrorTalkieCard;
import net.fennora.sytaren.mirror.presenter.MirrorTalkiePresenter;
import net.fennora.sytaren.navi.driver.view.i.IHomeTalkBackView;

/**
 * Talkie card presenter of the phone home: the same room state as the car's talkie card, and the
 * same tap actions (the card opens the talkie, the microphone asks to speak).
 */
public class HomeTalkBackPresenter extends MirrorTalkiePresenter {

    public HomeTalkBackPresenter(Context context, IHomeTalkBackView talkieView) {
        super(context, talkieView);
    }

    public void destroy() {
        onDestroy();
    }

    /** type 0 tap, 1 long press (speak first when allowed), 2 the other talk key. */
    public static void microphoneClick(Context context, int type) {
        // Both tap actions are static and need no presenter, so a card can forward taps whether or
        // not a presenter exists.
        MirrorTalkieCard.performMicrophoneClick(context, type);
    }

    /** The card itself: opens the talkie (or the login when signed out). */
    public static void cardClick(Context context, boolean fromHome) {
        MirrorTalkieCard.performTopClick(context);
    }
}
