package net.fennora.sytaren.im.view;

import net.fennora.sytaren.common.base.mirror.DialogFactory;

/**
 * The talking popup on the car screen (and on the map-only car display): requesting the
 * microphone, the countdown while the user speaks, and a refused request. The car's home roots
 * show it from their ImCallback (onPreReqSpeak, onReqSpeakResp) and close it on onPreStopSpeak.
 * Where no car screen is there, the phone's ImTalkingPopup shows instead.
 */
public class MirrorTalkiePopup {
    /** How many car talking dialogs were built (MirrorTalkieDialog counts them). */
    public static int showTalkieCount;

    /**
     * Each field is null whenever its dialog is not built; onClosed and the destroy methods clear
     * it.
     */
    private static MirrorTalkieDialog carDialog;
    private static MirrorTalkieDialog virtualMapDialog;

    private static final TalkingPopupListener carListener = new TalkingPopupListener() {
        @Override
        void close() {
            destroyCar(true);
        }

        @Override
        void onClosed() {
            carDialog = null;
        }
    };

    private static final TalkingPopupListener virtualMapListener = new TalkingPopupListener() {
        @Override
        void close() {
            // Closing from the map dialog's own actions always plays the end tone.
            dismissOnVirtualMap();
        }

        @Override
        void onClosed() {
            virtualMapDialog = null;
        }
    };

    private MirrorTalkiePopup() {
    }

    /**
     * The car dialog only; the map dialog and the phone popup have their own checks.
     */
    public static boolean isTalkingPopupShowing() {
        return carDialog != null && carDialog.isShowing();
    }

    public static boolean isTalkingPopupShowingOnVirtualMap() {
        return virtualMapDialog != null && virtualMapDialog.isShowing();
    }

    /**
     * Builds the car dialog once through MirrorTalkieDialog.get and shows it on every call. Null
     * means there is no car dialog, and the show methods below then fall back to the phone popup.
     */
    private static MirrorTalkieDialog car() {
        if (carDialog == null) {
            carDialog = MirrorTalkieDialog.get(carListener);
        }
        if (carDialog != null) {
            carDialog.show();
        }
        return carDialog;
    }

    /**
     * The map display's dialog, in style 1 (the phone uses 0). Unlike car() it has no phone
     * fallback, so a null dialog shows nothing.
     */
    private static MirrorTalkieDialog virtualMap() {
        if (virtualMapDialog == null) {
            virtualMapDialog = DialogFactory.createVirtualMapDialog(MirrorTalkieDialog.class);
            if (virtualMapDialog != null) {
                virtualMapDialog.setListener(virtualMapListener);
                virtualMapDialog.setStyle(1);
            }
        }
        if (virtualMapDialog != null) {
            virtualMapDialog.show();
        }
        return virtualMapDialog;
    }

    /**
     * Shows on the car screen when there is a car dialog, else on the phone.
     */
    public static void showRequesting() {
        MirrorTalkieDialog dialog = car();
        if (dialog == null) {
            ImTalkingPopup.showRequesting();
            return;
        }
        dialog.replaceRequesting();
    }

    public static void showCountdown(String speakerId, String roomOrName, int seconds) {
        MirrorTalkieDialog dialog = car();
        if (dialog == null) {
            ImTalkingPopup.showCountdown(speakerId, roomOrName, seconds);
            return;
        }
        dialog.replaceCountdown(speakerId, roomOrName, seconds);
    }

    public static void showRequestError(String speakerId, String roomOrName) {
        MirrorTalkieDialog dialog = car();
        if (dialog == null) {
            ImTalkingPopup.showRequestError(speakerId, roomOrName);
            return;
        }
        dialog.replaceRequestError(speakerId, null);
    }

    public static void showRequestingOnVirtualMap() {
        MirrorTalkieDialog dialog = virtualMap();
        if (dialog != null) dialog.replaceRequesting();
    }

    public static void showCountdownOnVirtualMap(String fromId, String roomId, int seconds) {
        MirrorTalkieDialog dialog = virtualMap();
        if (dialog != null) dialog.replaceCountdown(fromId, roomId, seconds);
    }

    public static void showRequestErrorOnVirtualMap(String fromId, String roomId) {
        MirrorTalkieDialog dialog = virtualMap();
        if (dialog != null) dialog.replaceRequestError(fromId, null);
    }

    public static void dismissOnVirtualMap() {
        // Cleared before dismissing, so a show during the dismiss builds a fresh dialog.
        MirrorTalkieDialog dialog = virtualMapDialog;
        virtualMapDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss(true);
        }
    }

    private static void destroyCar(boolean switchOnDestroy) {
        MirrorTalkieDialog dialog = carDialog;
        // Same order as above: clear first, then dismiss.
        carDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss(switchOnDestroy);
        }
    }

    /** Closes the popup wherever it shows; the user's turn to speak ends with it. */
    public static void destroy() {
        destroy(true);
    }

    /**
     * @param switchOnDestroy false when another screen (the voice assistant) takes over: the end
     *                        tone is not played
     */
    public static void destroy(boolean switchOnDestroy) {
        // Closes the car, map and phone popups in that order, all with the same switchOnDestroy,
        // so one choice about the end tone holds for every popup.
        destroyCar(switchOnDestroy);
        MirrorTalkieDialog dialog = virtualMapDialog;
        virtualMapDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss(switchOnDestroy);
        }
        // The phone popup is closed here too, since the show methods fall back to it when there is
        // no car dialog.
        if (ImTalkingPopup.isTalkingPopupShowing()) {
            ImTalkingPopup.destroy(switchOnDestroy);
        }
    }
}
