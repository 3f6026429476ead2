/*
 * Hosts the mirrored navigation map screen: it inflates one of three layouts, forwards the host's
 * lifecycle calls to the embedded map view, and shows or hides music, phone and message notices.
 * In the simple layout every notice goes to one cycling notice layout; otherwise each type has its
 * own notice view that slides in and out. The constructor publishes the toast, dialog and speech
 * containers to static registries and registers a theme listener, and onDestroy undoes both. A
 * one-shot global layout listener places the fps layout from the screen geometry the car reports.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.tencent.qqmusic.third.api.contract.Data;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.baidumap.GroupInfoController;
import net.fennora.sytaren.baidumap.view.BaiduMapView;
import net.fennora.sytaren.bridge.EngineBridge;
import net.fennora.sytaren.common.base.IVirtualHomeView;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.SpeechContainer;
import net.fennora.sytaren.common.base.mirror.ToastContainer;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.SystemStatusMsgInfo;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.permission.CheckingNotificationPermission;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.task.VoiceHelperTask;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.AnimationUtils;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.PresentationMessageManager;
import net.fennora.sytaren.utils.Protocol;
import net.fennora.sytaren.utils.SystemStatusMsgManager;

public class VirtualMapBaiduView extends IVirtualHomeView implements PresentationMessageManager.OnNotificationListener, OnThemeChangedListener, MVWListener {
    private static final String TAG = "VirtualMapBaiduView";
    private final BaiduMapView mapView;

    private final VirtualPhoneNotice phoneNotice;
    private final VirtualMusicNotice musicNotice;
    private final VirtualMessageNotice messageNotice;
    private final VirtualCycleShowNoticeLayout cycleNotice;
    private final ConstraintLayout fpsLayout;

    public VirtualMapBaiduView(@NonNull Context context) {
        this(context, null);
    }

    public VirtualMapBaiduView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualMapBaiduView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Order matters: the simple layout wins whenever it is on, and only otherwise does a
        // portrait safe area choose the portrait layout over the default. An id missing from the
        // chosen layout leaves its field null, which the notice methods test for.
        IVirtualHomeView.inflate(context, OrientationManager.isSimpleLayout() ? R.layout.view_virtual_baidu_map_simple
                    : OrientationManager.get().isSafeAreaPort(getContext())? R.layout.view_virtual_baidu_map_port:R.layout.view_virtual_baidu_map, this);
        mapView = findViewById(R.id.view_baidu_map);
        phoneNotice = findViewById(R.id.phone_notice);
        musicNotice = findViewById(R.id.music_notice);
        messageNotice = findViewById(R.id.message_notice);
        cycleNotice = findViewById(R.id.cycle_notice_layout);
        fpsLayout = findViewById(R.id.fps_Layout);
        // Toasts, dialogs and speech UI raised elsewhere are drawn inside this view's containers;
        // onDestroy sets the three registrations back to null.
        DialogFactory.setVirtualMapToastContainer((ToastContainer) findViewById(R.id.layer_toast));
        DialogFactory.setVirtualMapDialogContainer((DialogContainer) findViewById(R.id.layer_dialog));
        EngineManager.setVirtualMapContainer((SpeechContainer) findViewById(R.id.mirror_speech_container));
        listenGlobalLayout();
        // Paired with the removal in onDestroy, so the theme manager stops holding this view once
        // it is destroyed.
        ThemeManager.get().addThemeChangeListener(this);
    }

    /**
     * Requests the permission of type 19 first, then, only when speech wakeup is supported and the
     * car has no microphone, the permission of type 2, and starts the voice helper after that. A
     * request is skipped when its permission is already granted. The callbacks do not read their
     * granted argument; the next step runs whenever the check calls back.
     */
    private void requestVoicePermissions() {
        Context context = getContext();
        CheckingPermission checkingNotification = CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, 19);
        if (checkingNotification instanceof CheckingNotificationPermission) {
            ((CheckingNotificationPermission) checkingNotification).setJumpWeChat(false);
        }
        CheckingPermission checkingPermissionFromType = CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, 2);
        // Read once; the lambdas capture these values, so a pending callback does not see later
        // changes to wakeup support or the car's microphone.
        boolean weakUp = EngineBridge.getImpl().supportSpeechWakeup();
        PXCService pxcService = PXCService.getInstance(context);
        PXCForCar pxcForCar = pxcService.getPXCForCar();
        L.d(TAG, "supportSpeechWeakUp = " + weakUp + ",isSupportMic = " + pxcForCar.isSupportMic()+
                "   isPermission:"+(checkingNotification.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT));
        if (checkingNotification.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
            PermissionCheck.checkFennoRaPermissions(checkingNotification, granted -> {
                if (weakUp && !pxcForCar.isSupportMic()) {
                    // On this path, if the voice permission is already granted, the helper is
                    // started directly.
                    if (checkingPermissionFromType.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                        PermissionCheck.checkFennoRaPermissions(checkingPermissionFromType,
                                granted2 -> VoiceHelperTask.getInstance(false).execute(Boolean.TRUE, Boolean.FALSE));
                    } else {
                        VoiceHelperTask.getInstance(false).execute(Boolean.TRUE, Boolean.FALSE);
                    }
                }
            });
        } else if (weakUp && !pxcForCar.isSupportMic()) {
            if (checkingPermissionFromType.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                PermissionCheck.checkFennoRaPermissions(checkingPermissionFromType,
                        granted -> VoiceHelperTask.getInstance(false).execute(Boolean.TRUE, Boolean.FALSE));
            } else {
                VoiceHelperTask.getInstance(false).execute(Boolean.TRUE, Boolean.FALSE);
            }
        }
    }

    private void listenGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Pins the fps layout to the parent's top and end, with a right margin that lines it
            // up with the right edge of a HUD area centred in the display. Example: displayWidth
            // 1920 and showHudWidth 1200 give (1920 - 1200) / 2 = 360 px.
            private void updateTopHudLayout(int showHudWidth,int displayWidth,int topHudMargin) {
                L.d(TAG, "topHudMargin:" + topHudMargin);
                if (fpsLayout == null) return;
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(fpsLayout.getLayoutParams());
                params.topToTop = ConstraintSet.PARENT_ID;
                params.endToEnd = ConstraintSet.PARENT_ID;
                // Reported HUD top margin plus 16 dp plus 2 px.
                params.topMargin = (int) (topHudMargin + DimenUtil.dp2Pixel(getContext(),16) + 2);
                int marginEnd = (displayWidth - showHudWidth) / 2;
                params.rightMargin = marginEnd;
                fpsLayout.setLayoutParams(params);
                // The cycling notice is limited to 25% to 60% of the display width, each less 60
                // dp; at 1920 px that is 480 px and 1152 px, minus 60 dp.
                cycleNotice.setMinAndMaxWidth(0.25f * displayWidth - DimenUtil.dp2Pixel(getContext(),60), 0.6f * displayWidth - DimenUtil.dp2Pixel(getContext(),60));
            }

            @Override
            public void onGlobalLayout() {
                // Removed first so the sizing runs once, on the first layout pass; later relayouts
                // keep these margins.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
                ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS.RoundScreenShowParams roundScreenShowParams = pxcForCar.getRoundScreenShowParams();
                Protocol.ViewAreaConfig viewAreaConfig = MediaProjectService.getInstance().getViewAreaConfig();
                // The car's round-screen parameters take priority over the projection service's
                // view-area config; when both are null the layout-defined position stays.
                if (roundScreenShowParams != null) {
                    updateTopHudLayout(roundScreenShowParams.getShowHudWidth(), roundScreenShowParams.getDisPlayWidth(), roundScreenShowParams.getTopHudMargin());
                } else if (viewAreaConfig != null) {
                    updateTopHudLayout(viewAreaConfig.getShowHudWidth(), viewAreaConfig.getDisPlayWidth(), viewAreaConfig.getTopHudMargin());
                }
            }
        });
    }

    /**
     * A fresh empty list on each call, so this view adds no wake words of its own.
     */
    @NonNull
    @Override
    public List<String> getMvwWords() {
        return new ArrayList<>();
    }

    @Override
    public String getStatFriendlyName() {
        return "";
    }

    /**
     * Type 1 hides the music notice, 2 the phone notice, 3 the message notice; other values do
     * nothing. In the simple layout all three hide the one cycling notice, whatever it shows. A
     * notice that is already GONE is not animated again.
     */
    @Override
    public void hideNotice(int type) {
        if (type == 1) {
            //音乐
            if(OrientationManager.isSimpleLayout()){
                if (null == cycleNotice) return;
                cycleNotice.hideNotice();
            }else {
                if (musicNotice == null || musicNotice.getVisibility() == View.GONE) return;
                AnimationUtils.showAndHiddenAnimation(musicNotice, AnimationUtils.AnimationState.STATE_HIDDEN_DOWN, 300);
            }
        } else if (2 == type) {
            //电话
            if(OrientationManager.isSimpleLayout()){
                if (null == cycleNotice) return;
                cycleNotice.hideNotice();
            }else {
                if (phoneNotice == null || phoneNotice.getVisibility() == View.GONE) return;
                AnimationUtils.showAndHiddenAnimation(phoneNotice, AnimationUtils.AnimationState.STATE_HIDDEN_DOWN, 300);
            }
        } else if (3 == type) {
            ////消息
            if(OrientationManager.isSimpleLayout()){
                if (null == cycleNotice) return;
                cycleNotice.hideNotice();
            }else {
                if (messageNotice == null || messageNotice.getVisibility() == View.GONE) return;
                AnimationUtils.showAndHiddenAnimation(messageNotice, AnimationUtils.AnimationState.STATE_HIDDEN_DOWN, 300);
            }
        }
    }

    @Override
    public boolean mvwSuccess(String word, IProcessInterceptor listener) {
        L.d(TAG, "mvwSuccess:" + word);
        CBThreadPoolExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (VoicePresenter.getPresenter().getSpeechFrom() != -100
                        && VoicePresenter.getPresenter().getSpeechFrom() != 1) {
                    // Previewing members shows all and starts the mirror looper; exiting the
                    // preview and leaving the group both stop it, and leaving also sets the
                    // self-exit flag before exiting the room.
                    if ("预览群友".equals(word)) {
                        GroupInfoController.get().seeAll();
                        GroupInfoController.get().startOnMirrorLooper();
                    } else if ("退出预览群友".equals(word)) {
                        GroupInfoController.get().exitSeeAll();
                        GroupInfoController.get().stopOnMirrorLooper();
                    } else if ("离开群".equals(word)) {
                        GroupInfoController.get().setValueExitBySelf(true);
                        GroupInfoController.get().onExitRoom();
                        GroupInfoController.get().stopOnMirrorLooper();
                    }
                }
            }
        });
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
        MapEngineController.get().admitCurrentMap(11);
        if (Config.isSdk() && !KeyConfig.sdkConfig().supportNiMessageNotice()) {
            // SDK 不支持消息通知时不申请权限
            return;
        }
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("onCreate")) {
            requestVoicePermissions();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the constructor's registrations so later toasts, dialogs and speech UI no longer
        // target this view.
        DialogFactory.setVirtualMapToastContainer(null);
        DialogFactory.setVirtualMapDialogContainer(null);
        EngineManager.setVirtualMapContainer(null);

        mapView.onDestroy();
        ThemeManager.get().removeThemeChangeListener(this);
    }

    /**
     * This and the lifecycle methods below only forward to the map view, so the host has to call
     * each of them for the map to follow the screen's lifecycle.
     */
    @Override
    public void onNavigationMapFragmentCreate() {
        mapView.onNavigationMapFragmentCreate();
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public void onStart() {
        mapView.onStart();
    }

    @Override
    public void onStop() {
        mapView.onStop();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Only the cycling notice follows theme changes here.
        if (cycleNotice != null) cycleNotice.onThemeChanged(theme);
    }

    @Override
    public void showMessage(SystemStatusMsgInfo statusMsgInfo) {
        if(OrientationManager.isSimpleLayout()){
            if (null == cycleNotice) return;
            cycleNotice.showNotice(statusMsgInfo.getContent(), SystemStatusMsgManager.getInstance().getCircleBgImg(statusMsgInfo.getPackageName()));
        }else {
            if (messageNotice == null) return;
            messageNotice.setMessage(statusMsgInfo);
            messageNotice.setBackgroundResource(SystemStatusMsgManager.getInstance().getBgImg(statusMsgInfo.getPackageName()));
            if (messageNotice.getVisibility() != View.VISIBLE) {
                AnimationUtils.showAndHiddenAnimation(messageNotice, AnimationUtils.AnimationState.STATE_SHOW_DOWN, 300);
            }
        }
    }

    @Override
    public void showMusicNotice(Data.Song song) {
        if(OrientationManager.isSimpleLayout()){
            if (null == cycleNotice) return;
            cycleNotice.showNotice(song.getTitle(),R.drawable.navigating_pop_music);
        }else {
            if (musicNotice == null) return;
            musicNotice.setSong(song);
            if (musicNotice.getVisibility() != View.VISIBLE) {
                AnimationUtils.showAndHiddenAnimation(musicNotice, AnimationUtils.AnimationState.STATE_SHOW_DOWN, 300);
            }
        }
    }

    @Override
    public void showMusicNotice(AudioInfo info) {
        if(OrientationManager.isSimpleLayout()){
            if (null == cycleNotice) return;
            cycleNotice.showNotice(info.getTitle(),R.drawable.navigating_pop_music);
        }else {
            if (musicNotice == null) return;
            musicNotice.setAudio(info);
            if (musicNotice.getVisibility() != View.VISIBLE) {
                AnimationUtils.showAndHiddenAnimation(musicNotice, AnimationUtils.AnimationState.STATE_SHOW_DOWN, 300);
            }
        }
    }

    @Override
    public void showPhoneNotice(String phoneNumber) {
        if(OrientationManager.isSimpleLayout()){
            if (null == cycleNotice) return;
                cycleNotice.showNotice(phoneNumber, R.drawable.navigating_pop_phone);
                cycleNotice.hidePhoneLater();
                L.d(TAG, "showPhoning phoneNumber = " + phoneNumber);
        }else {
            if (phoneNotice == null) return;
            phoneNotice.showNotice(phoneNumber);
            if (phoneNotice.getVisibility() != View.VISIBLE) {
                AnimationUtils.showAndHiddenAnimation(phoneNotice, AnimationUtils.AnimationState.STATE_SHOW_DOWN, 300);
            }
        }
    }
}
