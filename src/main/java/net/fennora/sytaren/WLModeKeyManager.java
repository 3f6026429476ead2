/*
 * Handles a mode key that opens a dialog for picking a music source, but only when the client's
 * custom-made configuration reports mode support. onReceiveClientInfo fetches that configuration
 * and, if the mode is supported, registers a listener on MVWPresenter that closes the dialog;
 * onPxcDisconnected unregisters it. onReceiveModeKeyEvent runs a chain of guards (phone call, lock
 * screen, Bluetooth cover, permission screen, true mirroring) and drops the event at the first one
 * that matches. If every guard passes, it closes the speech UI and then either advances the dialog
 * that is already open or builds a new one whose selection replaces or restarts a music layer. The
 * modeKeyDialog field is the state these paths share: the dismiss listener, the MVW listener and
 * forceDismissModeKeyDialog all clear it.
 */
package net.fennora.sytaren;

import android.os.Bundle;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.common.httpapi.response.CustomMadeResponse;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.dialog.WLModeKeyDialog;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.speech.controller.VoiceController;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;
import net.fennora.sytaren.view.cover.LockScreenLayer;

public class WLModeKeyManager {
    /**
     * Created lazily by get(), which uses double-checked locking so that concurrent first callers
     * share one manager.
     */
    private static WLModeKeyManager instance;

    /**
     * Dialog currently owned by this manager, or null. If it is non-null and showing, the next key
     * press advances it; otherwise the next press builds a new one.
     */
    private WLModeKeyDialog modeKeyDialog;
    // Closes the mode key dialog when MVW succeeds.
    private final MVWPresenter.OnMvwSuccessListener mvwSuccessListener = new MVWPresenter.OnMvwSuccessListener() {
        @Override
        public void onMvwSuccess() {
            if (modeKeyDialog != null) {
                if (modeKeyDialog.isShowing()) {
                    modeKeyDialog.dismiss();
                }
                // Dropping the reference sends the next key press into the create branch of
                // onReceiveModeKeyEvent.
                modeKeyDialog = null;
            }
        }
    };

    public static WLModeKeyManager get() {
        if (instance == null) {
            synchronized (WLModeKeyManager.class) {
                if (instance == null) {
                    instance = new WLModeKeyManager();
                }
            }
        }
        return instance;
    }

    private WLModeKeyManager() {
    }

    /**
     * Dismisses every dialog created through DialogFactory, not only the mode key dialog, so the
     * new mode key dialog does not stack on top of another one.
     */
    public void closeDialog() {
        DialogFactory.dismissAll();
    }

    /**
     * At most one path runs. EngineManager is preferred when it has a top entry, and the voice
     * bridge dialog is closed only when there is none and the voice presenter is alive.
     */
    public void closeSpeechLayer() {
        if (EngineManager.getTop() != null) {
            EngineManager.dismissAllSpeech();
        } else if (VoicePresenter.getPresenter().isAlive()) {
            VoiceBridge.getImpl().dismissSpeechDialog();
        }
    }

    /**
     * When the current config does not support the mode, this does nothing and the field keeps its
     * value.
     */
    public void forceDismissModeKeyDialog() {
        if (CustomMadeManager.config().supportMode()) {
            if (modeKeyDialog != null) {
                if (modeKeyDialog.isShowing()) {
                    modeKeyDialog.dismiss();
                }
                modeKeyDialog = null;
            }
        }
    }

    /**
     * After this call an MVW success no longer touches the dialog, until onReceiveClientInfo
     * registers the listener again.
     */
    public void onPxcDisconnected() {
        MVWPresenter.getInstance().setOnMvwSuccessListener(null);
    }

    /**
     * The listener is registered asynchronously, only once the response arrives and reports mode
     * support. Otherwise the previously set listener, for example null after a disconnect, stays
     * in place.
     */
    public void onReceiveClientInfo() {
        CustomMadeManager.get().getCustomMade(new CustomMadeManager.OnGetCustomMadeListener() {
            @Override
            public void onResponse(CustomMadeResponse customMade) {
                if (customMade.supportMode()) {
                    MVWPresenter.getInstance().setOnMvwSuccessListener(mvwSuccessListener);
                }
            }
        });
    }

    public void onReceiveModeKeyEvent() {
        if (CustomMadeManager.config().supportMode()) {
            boolean phoneIsOutcoming = PhoneListenerUtils.getInstance(MainApplication.getInstance()).isOutcoming();
            boolean phoneIsIncoming = PhoneListenerUtils.getInstance(MainApplication.getInstance()).isIncoming();
            // During an incoming or outgoing call the event is dropped without a prompt. Each
            // later guard speaks a prompt before it returns.
            if (phoneIsOutcoming || phoneIsIncoming) {
                L.d("WLModeKeyManager", "drop mode key event because outcoming: " + phoneIsOutcoming + " incoming: " + phoneIsIncoming);
                return;
            }

            // Both conditions must hold: a locked screen drops the event here only while
            // LockScreenLayer is the top layer.
            if (ScreenBrightnessUtils.isScreenIsLocked() && LayerManager.get().getTop() instanceof LockScreenLayer) {
                L.d("WLModeKeyManager", "drop mode key event because phone lock");
                VoiceController.getController().startPlay(MainApplication.getInstance(), 1, MainApplication.getInstance().getString(R.string.please_unlock_before_use));
                return;
            }

            if (BluetoothAutoLinkHelper.getInstance().isBluetoothCoverShowing()) {
                L.d("WLModeKeyManager", "drop mode key event because show bluetoothCover");
                VoiceController.getController().startPlay(MainApplication.getInstance(), 1, MainApplication.getInstance().getString(R.string.please_connect_bluetooth_before_use));
                return;
            }

            // Also drops the event on the first permission request, even when the danger fragment
            // is not on top.
            if (ActivityBridge.getImpl().isTopDangerFragment() || DangerPermissionCheckHelper.isFirstRequest()) {
                L.d("WLModeKeyManager", "drop mode key event because show DangerPermissionFragment");
                VoiceController.getController().startPlay(MainApplication.getInstance(), 1, MainApplication.getInstance().getString(R.string.please_authorize_before_use));
                return;
            }

            // In true mirror mode the event is dropped while mirror data is being received. The
            // next check also catches a locked screen in true mirror mode when no data is
            // arriving.
            if (MediaProjectService.getInstance().isTrueMirror() && MediaProjectService.isDataReceiving()) {
                L.d("WLModeKeyManager", "drop mode key event because mirroring");
                VoiceController.getController().startPlay(MainApplication.getInstance(), 1, MainApplication.getInstance().getString(R.string.true_mirror_cant_use));
                return;
            }
            if(MediaProjectService.getInstance().isTrueMirror() && ScreenBrightnessUtils.isScreenIsLocked()) {
                L.d("WLModeKeyManager", "drop mode key event because mirroring and lock");
                VoiceController.getController().startPlay(MainApplication.getInstance(), 1, MainApplication.getInstance().getString(R.string.please_unlock_before_use));
                return;
            }
            // Runs before both the advance branch and the create branch, so the speech UI never
            // stays over the dialog.
            closeSpeechLayer();
            
            // A repeated key press moves the selection in the open dialog
            if (modeKeyDialog != null && modeKeyDialog.isShowing()) {
                modeKeyDialog.switchNext();
            } else {
                closeDialog();
                // createDialog may return null. In that case nothing is shown, the field stays
                // null, and the next press tries to create a dialog again.
                modeKeyDialog = DialogFactory.createDialog(WLModeKeyDialog.class);
                if (modeKeyDialog != null) {
                    MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                    if (musicPlaying != null) {
                        // Preselects the source that is playing now; this is skipped when nothing
                        // is playing.
                        modeKeyDialog.setCurrentMusicSource(musicPlaying.getCurrentMusicType());
                    }
                    modeKeyDialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(int reason) {
                            // Keeps the field in step with the screen however the dialog closes,
                            // so a later press does not call switchNext on a closed dialog.
                            modeKeyDialog = null;
                        }
                    });
                    modeKeyDialog.setOnSelectedSourceListener(new WLModeKeyDialog.OnSelectedSourceListener() {
                        @Override
                        public void onSelectedSource(String selectedSource) {
                            L.d("WLModeKeyManager", "onSelectedSource() source: " + selectedSource);
                            Bundle args = new Bundle();
                            // Passed to any newly created layer so that it can tell it was opened
                            // by the mode key.
                            args.putBoolean("KEY_WL_MODE_KEY", true);
                            Layer top = LayerManager.get().getTop();
                            // For each known source, a matching top layer only restarts playback
                            // via wlModeKeyPlay; any other top layer causes every layer to be
                            // replaced. For example, choosing "radio" while
                            // LocalMusicFragmentLayer is on top replaces everything with a new
                            // RadioMusicFragmentLayer. Unknown source strings are ignored.
                            switch (selectedSource) {
                                case "local":
                                    if (top instanceof LocalMusicFragmentLayer) {
                                        ((LocalMusicFragmentLayer) top).wlModeKeyPlay();
                                    } else {
                                        LayerManager.get().replaceAll(new LocalMusicFragmentLayer(), args);
                                    }
                                    break;
                                case "radio":
                                    if (top instanceof RadioMusicFragmentLayer) {
                                        ((RadioMusicFragmentLayer) top).wlModeKeyPlay();
                                    } else {
                                        LayerManager.get().replaceAll(new RadioMusicFragmentLayer(), args);
                                    }
                                    break;
                                case "xmly":
                                    if (top instanceof XmlyMusicFragmentLayer) {
                                        ((XmlyMusicFragmentLayer) top).wlModeKeyPlay();
                                    } else {
                                        LayerManager.get().replaceAll(new XmlyMusicFragmentLayer(), args);
                                    }
                                    break;
                                case "qplay":
                                    if (top instanceof QQMusicFragmentLayer) {
                                        ((QQMusicFragmentLayer) top).wlModeKeyPlay();
                                    } else {
                                        LayerManager.get().replaceAll(new QQMusicFragmentLayer(), args);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    // Both listeners are attached before show, so a selection or dismissal can
                    // never go unobserved.
                    modeKeyDialog.show();
                }
            }
        }
    }
}
