/*
 * Lock cover shown by CoverLayout, offering buttons to start screen mirroring, open help or
 * anti-disconnect web pages, drop the car connection, or leave the activity. onCreate binds the
 * views and a shared click handler. onShow and onHide pair up registration of the ConnectPro
 * switch listener and the theme listener. The visibility of the mirror area, the disconnect button
 * and the customisation hint is recalculated from build config, product flags and connection state
 * after the first layout, on connect and on show.
 */
package net.fennora.sytaren.view.cover;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.TrueMirrorPayManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.httpapi.HttpConstants;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.CoverStateView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.view.MirrorTalkiePopup;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.system.pay.ConnectPro;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.system.pay.view.H5PersonalNormalWebCover;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.BleConnectHelper;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DialogTips;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.SpUtil;

public class CoverLockLayout extends CoverStateView implements ConnectPro.OnSwitchStateChangeListener, OnThemeChangedListener {

    /**
     * Value returned by tag(); CoverLayout looks covers up by it to reuse an existing lock cover.
     */
    public static final String TAG = "CoverLockLayout";
    /**
     * Read once when the view is constructed and used by the visibility, disconnect and
     * client-info checks.
     */
    private final PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
    private TextView screenMirrorText;
    private TextView backText;
    private TextView disconnectText;
    private ImageView helpIcon;
    private View mirrorLayout;
    private TextView antiDisconnectText;
    private TextView toCustomText;

    public CoverLockLayout(Context context) {
        super(context);
    }
    /**
     * Opens the anti-disconnect page as a web cover on the activity's cover root; does nothing
     * when that root is null.
     */
    static void openAntiDisconnect(CoverLockLayout cover) {
        BaseCoverLayout coverRoot = cover.mActivity.getCoverRoot();
        if (coverRoot != null){
            Bundle bundle = new Bundle();
            bundle.putString("title", cover.mActivity.getString(R.string.anti_disconnect));
            bundle.putBoolean("isChangeTitle", true);
            bundle.putString("url", HttpConstants.getAntiDisconnectUrl());
            coverRoot.addCoverView(new H5PersonalNormalWebCover(cover.mActivity, bundle));
        }
    }

    /**
     * Hides the mirror area for DA products, for Ford builds, when the system virtual display can
     * be used, or when split mirroring is supported. Otherwise the area is shown when mirroring is
     * supported and a connection is in progress, hidden when connecting without support, and left
     * unchanged when not connecting. mirrorLayout is bound in onCreate, so this needs onCreate to
     * have run.
     */
    private void updateMirrorVisibility() {
        ECP_C2P_CLIENT_INFO curConnect = pxcForCar.getClientInfo();
        L.d(TAG, "support  = " + pxcForCar.supportScreenMirroring() + ", transportType = " + (curConnect != null ? curConnect.getTransportType() : ""));
        L.d(TAG, "supportSplitMirror = " + SplitMirrorManager.getInstance().supportSplitMirror() + "，supportScreenMirroring = " + pxcForCar.supportScreenMirroring());
        if ((MediaProjectService.getInstance().isDAProduct() || Config.isFord()) || (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) || SplitMirrorManager.getInstance().supportSplitMirror()) {
            mirrorLayout.setVisibility(View.GONE);
        } else {
            if (pxcForCar.supportScreenMirroring() && pxcForCar.isConnecting()) {
                mirrorLayout.setVisibility(View.VISIBLE);
            } else if (pxcForCar.isConnecting()) {
                mirrorLayout.setVisibility(View.GONE);
            } else {
                return;
            }
        }
    }


    /**
     * Static wrapper the click handler calls.
     */
    static void openUserHelpFor(CoverLockLayout coverLockLayout) {
        coverLockLayout.openUserHelp();
    }

    /**
     * Clears the auto-connect flag on the calling thread. Then, on a pool thread, it puts the
     * current client's id, remote host address and BLE link on refuse lists before closing the
     * projection socket and releasing the connection. Client info and the remote address are read
     * before release is called; with no client info, only the socket and connection are closed.
     */
    private void disconnectEc() {
        L.d(TAG, "set auto connect flag false from CoverLockLayout.disconnectEc");
        WifiDirectService.mAutoConnect = false;
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
            if (clientInfo != null){
                ClientVerify.addRefuseList(clientInfo.getHUID());
                MDNSClient.getInstance().add2RefuseList(pxcForCar.getRemoteHostAddress());
                BleConnectHelper.get().add2RefuseList();
            }
            L.d(TAG, "close pxc connections");
            MediaProjectService.getInstance().stopAndCloseSocket();
            pxcForCar.release();
        });
    }

    static void disconnectEcFor(CoverLockLayout coverLockLayout) {
        coverLockLayout.disconnectEc();
    }

    /**
     * Requests the custom settings and recomputes the disconnect button once they answer, whatever
     * the response holds.
     */
    private void initConfig2() {
        L.d(TAG, "initConfig()");
        CustomMadeManager.get().getCustomMade(response -> updateDisconnectVisibility());
    }

    /**
     * Posts the work so it runs on this view's UI thread whichever thread delivers the callback.
     * The quit switch is read from shared preferences with a default of false, and SDK builds
     * replace it with KeyConfig.
     */
    private void updateDisconnectVisibility() {
        post(() -> {
            int type = PXCForCar.getTransportType();
            boolean isSwitchStateOn = SpUtil.getBoolean(MainApplication.getInstance(), "sp_quit_mirror",false);
            if(Config.isSdk()){
                isSwitchStateOn = KeyConfig.get().supportQuitMirror();
            }
            L.d(TAG, "sp_quit_mirror:" + isSwitchStateOn + ", transportType:" + type);
                // Only transport types 2 and 6 set isUsbTransfer.
                boolean isUsbTransfer = type == 2
                        || type == 6;
                boolean supportQuitDisconnect = isSwitchStateOn && isUsbTransfer;
                // Stand builds ignore the switch and show the button only for the LATD05 or DDP01
                // channel over USB; other builds need both the switch and USB. Example: in a
                // non-stand build with the switch on, type 6 gives VISIBLE and type 1 gives GONE.
                disconnectText.setVisibility(Config.isStand() ? ((pxcForCar.channelLATD05() || pxcForCar.channelDDP01()) && isUsbTransfer ? View.VISIBLE : View.GONE) : supportQuitDisconnect ? View.VISIBLE : View.GONE);
        });

    }


    /**
     * Same flow as openAntiDisconnect, but with the help title and the URL from
     * getEasyUseHelpUrl(0); nothing opens without a cover root.
     */
    private void openUserHelp() {
        BaseCoverLayout coverRoot = mActivity.getCoverRoot();
        if (coverRoot != null) {
            Bundle bundle = new Bundle();
            bundle.putString("title", mActivity.getString(net.fennora.sytaren.system.R.string.user_help));
            bundle.putBoolean("isChangeTitle", true);
            bundle.putString("url", HttpConstants.getEasyUseHelpUrl(0));
            coverRoot.addCoverView(new H5PersonalNormalWebCover(mActivity, bundle));
        }
    }

    /**
     * Inside runOnEasyConnect, stops the safe-drive overlay and moves the started app's top task
     * to the back. It then restarts split mirroring when supported, or else turns on true
     * mirroring. The try catches exceptions raised during the runOnEasyConnect call, and covers
     * the runnable only if it runs within that call.
     */
    private void toTrueMirror() {
        try {
            L.d(TAG, "toTrueMirror");
            OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(() -> {
                BacKMirrorTools.Companion.stopSafeDriveOverlay();
                boolean topTaskStarted = ActivityStackManager.getInstance().isAppStarted();
                Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
                if (topTaskStarted && topActivity != null) {
                    topActivity.moveTaskToBack(true);
                }
                if (SplitMirrorManager.getInstance().supportSplitMirror()) {
                    SplitMirrorManager.getInstance().restartMirror();
                } else {
                    MediaProjectService.getInstance().setTrueMirror(true);
                }
            });
        } catch (Exception e) {
            L.e(TAG, e);
        }


    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cover_locker;
    }

    /**
     * Page type that CoverLayout reports for this cover through getTopPageType.
     */
    @Override
    public BaseCoverLayout.CoverPageType getPage() {
        return BaseCoverLayout.CoverPageType.PAGE_COVER;
    }

    /**
     * Never handles back, and CoverLayout.popTop also never removes this cover.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Binds the views and click handlers, adjusts visibility for Ford, SDK and LHU builds, and
     * defers the first mirror visibility check until layout. disconnectText is bound here, so
     * updateDisconnectVisibility needs this to have run first.
     */
    @Override
    protected void onCreate() {
        L.d(TAG, "onCreate()");
        screenMirrorText = findViewById(R.id.tv_screen_mirror);
        backText = findViewById(R.id.tv_back);
        ImageView ivVip = findViewById(R.id.iv_vip);
        helpIcon = findViewById(R.id.tv_help);
        mirrorLayout = findViewById(R.id.rl_mirror);
        toCustomText = findViewById(R.id.tv_toccustom);
        antiDisconnectText = findViewById(R.id.tv_anti_disconnect);

        // One handler, chosen by view id, serves the mirror, help, disconnect and anti-disconnect
        // buttons.
        OnSingleClickListener onSingleClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                final int id = v.getId();
                if (id == R.id.tv_screen_mirror) {
                    // Any talkie popup and live speech dialog are closed before the mirror prompt
                    // is offered.
                    if(MirrorTalkiePopup.isTalkingPopupShowing()) {
                        MirrorTalkiePopup.destroy();
                    }
                    if(VoicePresenter.getPresenter().isAlive()) {
                        VoiceBridge.getImpl().dismissSpeechDialog();
                    }
                    // Split-mirror and SDK builds offer the prompt without the safe-drive option,
                    // while other builds include it; in both, confirming runs toTrueMirror.
                    if (SplitMirrorManager.getInstance().supportSplitMirror() || Config.isSdk()) {
                        TrueMirrorPayManager.get().canTrueMirror(() -> {
                            DialogTips dialogTips = new DialogTips();
                            dialogTips.setShowLandScape(false);
                            dialogTips.setShowSafeDrive(false);
                            dialogTips.setShowToMirror(true);
                            dialogTips.setShowOperateOnPhone(12);
                            dialogTips.setSwitchFront(false);
                            dialogTips.setSureRunnable(() -> toTrueMirror());
                            dialogTips.setOpenSource(6);
                            dialogTips.setOpenApp(false);
                            OpenAndSafeDriveAppState.getInstance().openSafe(mActivity, dialogTips);
                        }, 1);

                    } else {
                                // Same dialog as the branch above except that safe drive is
                                // offered; passing runAfterNone::run hands canTrueMirror this same
                                // body.
                                Runnable runAfterNone = () -> {
                                    DialogTips dialogTips = new DialogTips();
                                    dialogTips.setShowLandScape(false);
                                    dialogTips.setShowSafeDrive(true);
                                    dialogTips.setShowToMirror(true);
                                    dialogTips.setShowOperateOnPhone(12);
                                    dialogTips.setSwitchFront(false);
                                    dialogTips.setSureRunnable(() -> toTrueMirror());
                                    dialogTips.setOpenSource(6);
                                    dialogTips.setOpenApp(false);
                                    OpenAndSafeDriveAppState.getInstance().openSafe(mActivity, dialogTips);
                                };
                        TrueMirrorPayManager.get().canTrueMirror(runAfterNone::run, 1);
                    }
                } else if (id == R.id.tv_help) {
                    openUserHelpFor(CoverLockLayout.this);
                } else if (id == R.id.tv_screen_disconnect) {
                    disconnectEcFor(CoverLockLayout.this);
                } else if (id == R.id.tv_anti_disconnect) {
                    openAntiDisconnect(CoverLockLayout.this);
                }
            }
        };

        // The back button finishes the whole host activity, not just this cover.
        backText.setOnClickListener(new OnSingleClickListener(200) {
            @Override
            public void onSingleClick(View view) {
                mActivity.finish();
            }
        });

        helpIcon.setOnClickListener(onSingleClickListener);
        disconnectText = findViewById(R.id.tv_screen_disconnect);
        disconnectText.setOnClickListener(onSingleClickListener);
        screenMirrorText.setOnClickListener(onSingleClickListener);
        antiDisconnectText.setOnClickListener(onSingleClickListener);
        // Ford builds never show the anti-disconnect button; SDK builds also hide it below and
        // show the back button.
        if (Config.isFord()) {
            antiDisconnectText.setVisibility(View.GONE);
        }
        helpIcon = findViewById(R.id.tv_help);
        // In SDK builds the help icon follows KeyConfig.
        if(Config.isSdk()){
            helpIcon.setVisibility(KeyConfig.get().supportUseHelp()? View.VISIBLE: View.GONE);
            antiDisconnectText.setVisibility(View.GONE);
            backText.setVisibility(View.VISIBLE);
        }
        // The hint names the settings screen by build: setting for Ford, system title for LHU, and
        // the default settings name otherwise.
        int id = R.string.ec_setting;
        if(Config.isFord()) {
            id = R.string.setting;
        }else if (Config.isLHU()) {
            id = R.string.system_title;
        }
        toCustomText.setText(getContext().getString(R.string.tocustom_hint, getContext().getString(id)));
        // The listener removes itself on the first layout pass, so the mirror check runs once,
        // after the first layout.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                L.d(TAG, "onGlobalLayout");
                CoverLockLayout.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 此时可以获取到控件宽高了
                updateMirrorVisibility();
            }
        });
    }

    @Override
    public void onEasyConnect(boolean isConnected) {
        L.d(TAG, "onEasyConnect() isConnected="+isConnected);
        super.onEasyConnect(isConnected);
        // Only a new connection rechecks the mirror area; on disconnect its visibility is left as
        // it was.
        if (isConnected) {
            updateMirrorVisibility();
        }
    }

    @Override
    public void onHide() {
        // Undoes the two registrations made in onShow; CoverLayout calls this before removing the
        // cover.
        ConnectPro connectPro = CustomChargeManger.getInstance().getConnectPro();
        if (connectPro != null) {
            connectPro.removeSwitchStateChangeListener();
        }
        ThemeManager.get().removeThemeChangeListener(this);
    }

    @Override
    public void onShow() {
        // Runs on every show, including reshows from keepOnlyViewWithTag and popTop, so the
        // listeners are added again each time and onHide removes them.
        L.d(TAG, "onshow");
        initConfig2();
        KeyboardStatus.hideKeyboard(mActivity);
        // The mirror area is rechecked here only for DA products or while data is being received.
        if (PXCService.getInstance(mActivity).getPXCForCar().isDAProduct() || MediaProjectService.isDataReceiving()) {
            updateMirrorVisibility();
        }
        ConnectPro connectPro = CustomChargeManger.getInstance().getConnectPro();
        if (connectPro != null) {
            connectPro.setSwitchStateChangeListener(this);
            // For a free-version client, the customisation hint is shown when showWaterPrint
            // allows it, and when the network is open the custom setting is requested on a pool
            // thread.
            ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
            if (clientInfo != null && clientInfo.isFreeVersion()) {
                if (CustomChargeManger.getInstance().showWaterPrint()) {
                    toCustomText.setVisibility(View.VISIBLE);
                }
                CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                    if (NetUtils.isOpenNetWork(MainApplication.getInstance())) {
                        CustomChargeManger.getInstance().customMade2CSetting(ChannelUtil.getLinkChannel(MainApplication.getInstance()), aBoolean -> CustomChargeManger.getInstance().showWaterPrint());
                    }
                });
            }
        }
        ThemeManager.get().addThemeChangeListener(this);
    }

    @Override
    public void onStateChanged(int state) {
        // Called by ConnectPro, with changes posted to the UI thread. State 0 shows the hint,
        // state 1 makes it invisible while keeping its space, and any other value is ignored;
        // nothing happens before the views are bound.
        if(toCustomText!=null&&mActivity!=null) {
            mActivity.runOnUiThread(()->{
                switch(state){
                    case 0:
                        toCustomText.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        toCustomText.setVisibility(View.INVISIBLE);
                        break;
                }
            });
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Reapplies the back button's background and start icon from the new theme.
        backText.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_cover));
        backText.setCompoundDrawablesRelativeWithIntrinsicBounds(theme.drawable(getContext(), R.drawable.theme_ivi_navhome_ic_red_point), null, null, null);
    }

    /**
     * CoverLayout matches this value in keepOnlyViewWithTag and logs it in popTop.
     */
    @Override
    public String tag() {
        return TAG;
    }
}
