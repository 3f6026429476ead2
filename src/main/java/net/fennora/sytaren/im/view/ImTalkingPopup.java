package net.fennora.sytaren.im.view;

import net.fennora.sytaren.common.base.mirror.DialogFactory;

/**
 * The talking popup on the phone's screen: the bottom style of MirrorTalkieDialog in the phone's
 * dialog container. MirrorTalkiePopup shows it when no car screen is there; the activity and the
 * home roots close it on keys, stop and destroy.
 */
public class ImTalkingPopup {
    private static MirrorTalkieDialog dialog;

    private static final TalkingPopupListener listener = new TalkingPopupListener() {
        @Override
        void close() {
            // Closing from the dialog's own actions always plays the end tone.
            destroy(true);
        }

        @Override
        void onClosed() {
            // Cleared so the next show builds a new dialog instead of reusing a closed one.
            dialog = null;
        }
    };

    private ImTalkingPopup() {
    }

    public static boolean isTalkingPopupShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Builds the phone dialog once, in style 0, and shows it on every call. When the factory gives
     * none this returns null and the callers show nothing.
     */
    private static MirrorTalkieDialog phone() {
        if (dialog == null) {
            dialog = DialogFactory.createPhoneDialog(MirrorTalkieDialog.class);
            if (dialog != null) {
                dialog.setListener(listener);
                dialog.setStyle(0);
            }
        }
        if (dialog != null) {
            dialog.show();
        }
        return dialog;
    }

    static void showRequesting() {
        MirrorTalkieDialog d = phone();
        if (d != null) d.replaceRequesting();
    }

    static void showCountdown(String speakerId, String roomOrName, int seconds) {
        MirrorTalkieDialog d = phone();
        if (d != null) d.replaceCountdown(speakerId, roomOrName, seconds);
    }

    static void showRequestError(String speakerId, String roomOrName) {
        MirrorTalkieDialog d = phone();
        if (d != null) d.replaceRequestError(speakerId, null);
    }

    public static void destroy() {
        destroy(true);
    }

    public static void destroy(boolean switchOnDestroy) {
        MirrorTalkieDialog d = dialog;
        // Cleared before dismissing, so a show during the dismiss builds a fresh dialog.
        dialog = null;
        if (d != null && d.isShowing()) {
            d.dismiss(switchOnDestroy);
        }
    }
}
