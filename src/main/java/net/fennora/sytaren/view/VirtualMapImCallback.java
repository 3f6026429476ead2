/*
 * Handles talkie room and speaking events for the mirrored map screen. Creating a room or going
 * online records the room and sends team-up status 1 to the car; leaving or going offline clears
 * it and sends 0, both only when talkie support is configured. Speaking events drive the talkie
 * popup and toasts on the virtual map, and a stop can restart the voice helper.
 */
package net.fennora.sytaren.view;

import android.app.Application;
import android.text.TextUtils;

import net.fennora.sytaren.bridge.EngineBridge;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_TALK_TEAM_UP_STATUS;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.task.VoiceHelperTask;
import net.fennora.sytaren.speech.utils.ScoStateManager;
import net.fennora.sytaren.utils.L;

public class VirtualMapImCallback extends SafeImCallback {
    private static final String TAG = "VirtualMapImCallback";

    /**
     * Seeded from the dispatcher when the callback is built, then kept in step by the room and
     * online callbacks; it is only read for logging.
     */
    private IRoom currentRoom = ImDispatcher.get().getCurrentRoom();

    @Override
    public void onBreakSpeakingNtf(int reason, String roomId, String userId) {
        // When speaking is broken off it is handled like a normal stop. A toast is added only for
        // reason 2.
        onPreStopSpeak();
        if (reason == 2) {
            MToast.showOnVirtualMap(R.string.on_break_speaking);
        }

    }

    @Override
    public void onCreateRoom(IResult result, IRoom room) {
        super.onCreateRoom(result, room);
        this.currentRoom = room;
        syncTalkieStatus(true);
    }

    @Override
    public void onLeaveRoom(IResult result, String roomId, String userId) {
        currentRoom = null;
        syncTalkieStatus(false);
    }

    @Override
    public void onPreReqSpeak(int type, int way) {
        L.d(TAG, "onPreReqSpeak");
        MirrorTalkiePopup.showRequestingOnVirtualMap();
    }

    @Override
    public void onPreStopSpeak() {
        L.d(TAG, "onPreStopSpeak ");
        Application application = MainApplication.getInstance();
        // Only a talkie popup showing on the virtual map is destroyed; the voice helper restarts
        // only while the car is connecting, wakeup is supported and the car has no microphone.
        boolean isTalkiePopupShowing = MirrorTalkiePopup.isTalkingPopupShowingOnVirtualMap();
        if (isTalkiePopupShowing) {
            MirrorTalkiePopup.destroy();
        }

        boolean supportSpeechWakeup = EngineBridge.getImpl().supportSpeechWakeup();
        PXCForCar pxcForCar = PXCService.getInstance(application).getPXCForCar();
        if (pxcForCar.isConnecting() && supportSpeechWakeup && !pxcForCar.isSupportMic()) {
            VoiceHelperTask.getInstance(false).execute(Boolean.TRUE, Boolean.FALSE);
        }
    }

    @Override
    public void onReqSpeakResp(IResult result, int duration, boolean success, String roomId, String speaker, int excutionId, int type, int userId) {
        L.d(TAG, "onReqSpeakResp code = " + result);
        if (result.isOk()) {
            // The countdown popup is handed to runAfterScoState instead of being shown at once.
            ScoStateManager.getInstance().runAfterScoState(() -> MirrorTalkiePopup.showCountdownOnVirtualMap(roomId, speaker, duration));
        } else {
            // Error -52 shows its toast and still shows the request-error popup; -34 shows its
            // toast and returns without the popup; other errors show only the popup.
            if (result.errCode == -52) {
                MToast.show("你已被禁言");
            } else if (result.errCode == -34) {
                MToast.show(R.string.no_has_speak_permission);
                return;
            }
            MirrorTalkiePopup.showRequestErrorOnVirtualMap(roomId, speaker);
        }
    }

    @Override
    public void onSelfOffline(IResult result, boolean talkieMode) {
        currentRoom = null;
        syncTalkieStatus(false);
    }

    @Override
    public void onSelfOnline(IResult result, IRoom entity, int type) {
        currentRoom = entity;
        syncTalkieStatus(true);
    }

    private void syncTalkieStatus(boolean isInRoom) {
        // Runs when the SDK config names a talkie project or talkie support is on; the status
        // comes from isInRoom alone and goes through addSendCmdIfConnected.
        if (!TextUtils.isEmpty(KeyConfig.sdkConfig().getTalkieProject()) || KeyConfig.get().supportTalkie()) {
            L.d(TAG, "currentRoom = " + currentRoom);
            Application application = MainApplication.getInstance();
            ECP_P2C_TALK_TEAM_UP_STATUS status = new ECP_P2C_TALK_TEAM_UP_STATUS(application);
            status.setStatus(isInRoom ? 1 : 0);
            PXCService.getInstance(application).getPXCForCar().addSendCmdIfConnected(status);
        }
    }

}
