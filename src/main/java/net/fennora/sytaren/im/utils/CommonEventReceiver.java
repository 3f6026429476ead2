/*
 * Keeps one app-wide callback registered with the IM dispatcher. It closes whichever talking popup
 * is open when the user is kicked, goes offline abnormally or has speaking broken off. get()
 * creates the instance and registers the callback once. onDestroy unregisters it and clears the
 * instance, so the next get() registers a new one.
 */
package net.fennora.sytaren.im.utils;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.view.ImTalkingPopup;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;

/**
 * Talkie events that concern the whole app rather than one screen: being kicked out of the room,
 * being taken off the microphone. Registered with ImDispatcher on first get(), removed by
 * onDestroy (EcActivity's).
 */
public class CommonEventReceiver {
    private static CommonEventReceiver instance;

    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onSelfKickedNtf() {
            closeTalking();
            CToast.show(R.string.self_be_kick);
        }

        @Override
        public void onSelfOffline(IResult result, boolean abnormal) {
            // A normal offline leaves the popups alone; only an abnormal one closes them.
            if (abnormal) {
                closeTalking();
            }
        }

        @Override
        public void onBreakSpeakingNtf(int reason, String roomId, String userId) {
            closeTalking();
        }
    };

    public static synchronized CommonEventReceiver get() {
        if (instance == null) {
            instance = new CommonEventReceiver();
            ImDispatcher.get().registeImCallback(instance.imCallback);
        }
        return instance;
    }

    private CommonEventReceiver() {
    }

    /**
     * Checks each popup on its own, so both close when both are showing. The mirror popup also
     * counts as showing when it is on the virtual map.
     */
    private static void closeTalking() {
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy();
        }
        if (MirrorTalkiePopup.isTalkingPopupShowing() || MirrorTalkiePopup.isTalkingPopupShowingOnVirtualMap()) {
            MirrorTalkiePopup.destroy();
        }
    }

    public void onDestroy() {
        ImDispatcher.get().unRegisteImCallback(imCallback);
        synchronized (CommonEventReceiver.class) {
            instance = null;
        }
    }
}
