/*
 * Builds the connection settings screen as a layer. onCreate binds every switch and row, sends all
 * switches to changeListener and the clickable rows to listener, calls showEnableItem to hide rows
 * that the stored connect type, build flavour or SDK config rule out, and finally calls
 * initSwitchStates to load the saved switch values. changeListener saves each toggle to
 * SettingsDao or SpUtil and applies its side effect. listener opens sub-layers, a web page, the
 * HUD fragment or the clear-pairing dialog. That dialog is the heaviest path: it wipes stored
 * verification and discovery state, asks a connected car to stop service, and tears the connection
 * down.
 */
package net.fennora.sytaren.system.layer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.ble_net.BleNetHelper;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.SettingsBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ConnectType;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.base.mirror.NormalWebviewLayer;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.field.Motion;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.httpapi.HttpConstants;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ecsocksserver.Socks5Manager;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_STOP_SERVICE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.personal.HUDMainFragment;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.BleConnectHelper;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WifiHotspotUtils;

public class ConnectSettingsLayer extends SettingBaseLayer {
    private CheckBox vSwitch_setting_lockFloatButton;
    private CheckBox switch_use_vm;
    private CheckBox vSwitch_keep_screen_light;
    private CheckBox vSwitch_set_touping_tips;
    private CheckBox vSwitch_setting_net_share;

    private LinearLayout vItem_codec_type;
    private LinearLayout vItem_clear_pari;
    private LinearLayout vItem_project_quality_adjust;
    private LinearLayout vItem_ble_hud;
    private LinearLayout vItem_anti_disconnect;

    private TextView keep_screen_light;
    //开启后触屏提示
    private TextView set_touping_tips;
    private LinearLayout vItem_set_touping_tips;
    private LinearLayout vItem_sher_net;
    private TextView sher_net;

    private LinearLayout vItem_lock_loat_button;

    private LinearLayout vItem_use_vm;

    private TextView codec_type;
    private TextView clear_pari;
    private TextView tv_project_quality_adjust;
    private TextView lock_loat_button;
    private TextView ble_hud;
    private TextView anti_disconnect;

    /**
     * One handler serves all five switches, told apart by view id. It also runs when
     * initSwitchStates changes a switch's checked state. A restored value is then written back and
     * its side effect applied again, for example starting the SOCKS server when net share was
     * saved as on.
     */
    private CompoundButton.OnCheckedChangeListener changeListener = (buttonView, isChecked) -> {
        if (buttonView.getId() == R.id.switch_keep_screen_light) {
            // The value is saved, passed to the hosting BaseActivity as 1 when checked and 0 when
            // unchecked, and reported as an open or close analytics event.
            SettingsDao.getInstance(getContext()).update(getContext(), "screen_always_light", isChecked);
            Context context = getContext();
            if (context instanceof BaseActivity) {
                BaseActivity activity = (BaseActivity) context;
                activity.onSettingChangeListener("screen_always_light", isChecked ? 1 : 0);
            }
            if (isChecked) {
                MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, Motion.PERSON_SETTING_CLICK_SCREEN_ALWAYS_LIGHT_OPEN.toString());
            } else {
                MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, Motion.PERSON_SETTING_CLICK_SCREEN_ALWAYS_LIGHT_CLOSE.toString());
            }
        } else if (buttonView.getId() == R.id.switch_set_touping_tips) {
            SettingsDao.getInstance(getContext()).update(getContext(), "key_inner_project_tips1", isChecked);
        } else if (buttonView.getId() == R.id.switch_setting_net_share) {
            // The value is saved first, then the SOCKS server is started or stopped to match. It
            // starts only when it is not already running and the SDK config supports net share,
            // and it is given the car connection's client info; otherwise only an error is logged.
            // Unchecking stops the server only if it is running, so repeated toggles never start
            // or stop it twice.
            SettingsDao.getInstance(getContext()).update(getContext(), "key_net_share", isChecked);
            if (isChecked) {
                if (!Socks5Manager.getInstance().isServiceStarted()) {
                    if (KeyConfig.sdkConfig().supportNetShare()) {
                        Socks5Manager.getInstance().startSocksServer(PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo());
                    } else {
                        L.e(TAG(), "not support netShare");
                    }
                }
            } else {
                if (Socks5Manager.getInstance().isServiceStarted()) {
                    Socks5Manager.getInstance().stopSocksServer();
                }
            }
        } else if (buttonView.getId() == R.id.switch_lock_loat_button) {
            // Unlike most switches, this value goes to SpUtil rather than SettingsDao, under the
            // same key that initSwitchStates reads with default true. The settings bridge is then
            // told the new value.
            SpUtil.put(getContext(), "KEY_LOCK_FLOAT_BUTTON", isChecked);
            SettingsBridge.getImpl().onShowFloatButtonSettingChanged(isChecked);
        } else if (buttonView.getId() == R.id.switch_use_vm) {
            // Stored as the default for launching the virtual machine. showEnableItem always hides
            // this switch's row, so users cannot reach it from this screen.
            SpUtil.setDefaultLaunchVirtualMachine(getContext(), isChecked);
        }
    };

    /**
     * Handles clicks on the five navigation rows wired in onCreate, through onSingleClick. Each
     * branch opens another screen, except clear pairing, which runs the confirmation dialog below.
     */
    private OnSingleClickListener listener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.item_codec_type) {
                LayerManager.get().add(new CodecLayer());
            } else if (v.getId() == R.id.item_clear_pari) {
                // With no saved Wi-Fi connection info and an empty client refuse list there is
                // nothing to clear, so a toast is shown and the dialog is skipped. If either one
                // holds data, the dialog goes ahead.
                if (TextUtils.isEmpty(SpUtil.getString(ConnectSettingsLayer.this.getContext(), "WIFI_CONNECTED_INFOS", "")) && ClientVerify.refuseListIsEmpty()) {
                    MToast.show(ConnectSettingsLayer.this.getContext(), R.string.ec_not_link_ec);
                    return;
                }
                // The factory may return null, and in that case the click does nothing.
                MirrorStandardDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setTitle(R.string.ec_cancel_wifi_conn_match);
                    dialog.setContent(R.string.ec_cancel_wifi_conn_match_dialog);
                    // Picks the dialog text, replacing the content set just above. The stored
                    // projection type defaults to SPLIT_SCREEN, and the Ni wording is used when
                    // the car product is Ni or the type is VIRTUAL_MAP. Example: a non-Ni product
                    // with no saved type gives SPLIT_SCREEN, which is not VIRTUAL_MAP, so the
                    // standard text stays.
                    int projectionType = SpUtil.getInt(ConnectSettingsLayer.this.getContext(), "KEY_DEFAULT_PROJECTION_SCREEN_TYPE_62", ProjectionType.SPLIT_SCREEN.value());
                    if (!PXCService.getInstance(ConnectSettingsLayer.this.getContext()).getPXCForCar().isNiProduct() && projectionType != ProjectionType.VIRTUAL_MAP.value()) {
                        dialog.setContent(R.string.ec_cancel_wifi_conn_match_dialog);
                    } else {
                        dialog.setContent(R.string.ec_cancel_wifi_conn_match_dialog_for_ni);
                    }
                    dialog.setActionListener(new StandardDialog.OnActionListener() {
                        @Override
                        public void onEnterClick() {
                            // Once confirmed, the phone drops cached verification, stored HUIDs,
                            // the refuse list and saved support flags, then the mDNS refuse lists,
                            // so the next discovery starts without the old pairing.
                            L.d(ConnectSettingsLayer.this.TAG(), "clear pair");
                            ClientVerify.clearCache();
                            ClientVerify.removeAllHUIDsFromSP(ConnectSettingsLayer.this.getContext());

                            ClientVerify.clearRefuseList();
                            SpUtil.removeSupportConnect();
                            SpUtil.removeSupportFunction();

                            MDNSClient.getInstance().clearRefuseList();
                            MDNSClient.getInstance().clearCarExitRefuseList();
                            // A latch with a count of one lets this thread wait for the
                            // stop-service command. Whichever of onResponse, onError, onRemove or
                            // unsupported comes first releases it, and later countDown calls have
                            // no effect. Each override still runs its base behaviour.
                            final CountDownLatch countDownLatch = new CountDownLatch(1);
                            // The stop command is queued only while a car connection is in
                            // progress; otherwise the wait is skipped and teardown starts at once.
                            if (PXCService.getInstance(ConnectSettingsLayer.this.getContext()).getPXCForCar().isConnecting()) {
                                PXCService.getInstance(ConnectSettingsLayer.this.getContext()).getPXCForCar().addSendCmdIfConnected(new ECP_P2C_STOP_SERVICE(ConnectSettingsLayer.this.getContext()) {
                                    @Override
                                    public int onResponse() {
                                        countDownLatch.countDown();
                                        return super.onResponse();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        countDownLatch.countDown();
                                        super.onError(e);
                                    }

                                    @Override
                                    public void onRemove() {
                                        countDownLatch.countDown();
                                        super.onRemove();
                                    }

                                    @Override
                                    public void unsupported() {
                                        countDownLatch.countDown();
                                        super.unsupported();
                                    }
                                });
                                try {
                                    // 再同步等待1s
                                    synchronized (countDownLatch) {
                                        // Blocks the thread for at most 1000 ms. The return value
                                        // is ignored and an interrupt is swallowed, so clearTask
                                        // runs whether the car answered, failed or timed out.
                                        countDownLatch.await(1000, TimeUnit.MILLISECONDS);
                                    }
                                } catch (InterruptedException ignored) {
                                }
                            }
                            clearTask();
                        }

                        // Local teardown after the stop request. It ends the projection socket,
                        // turns off net share support, resets charge state and saved AP info,
                        // releases the car connection if it is still up, forgets BLE pairing and
                        // the previous AP, hides the clear-pair row, and has a BaseActivity host
                        // refresh its connection state.
                        private void clearTask() {
                            MediaProjectService.getInstance().stopAndCloseSocket();
                            Socks5Manager.getInstance().setSupportNetShare(false);
                            CustomChargeManger.getInstance().clearPXCState(true);
                            WifiHotspotUtils.clearApInfo();
                            PXCForCar pxcForCar = PXCService.getInstance(ConnectSettingsLayer.this.getContext()).getPXCForCar();
                            // The connection may have closed during the wait, so release is called
                            // only if it still reports connecting.
                            if (pxcForCar.isConnecting()) {
                                L.d(ConnectSettingsLayer.this.TAG(), "close pxc connections when clear pair");
                                pxcForCar.release();
                            }
                            BleConnectHelper.get().clearPairInfo();
                            BleNetHelper.get().clearPreApInfo();
                            // Matches showEnableItem, which shows this row only while saved
                            // connection info exists.
                            vItem_clear_pari.setVisibility(View.GONE);
                            if (ConnectSettingsLayer.this.getContext() instanceof BaseActivity) {
                                BaseActivity baseActivity = (BaseActivity) ConnectSettingsLayer.this.getContext();
                                baseActivity.refreshConnectState();
                            }
                            WifiHotspotUtils.clearApInfo();
                        }
                    });
                    dialog.show();
                }
            } else if (v.getId() == R.id.item_ble_hud) {
                ActivityBridge.getImpl().addFragment(new HUDMainFragment());
            } else if (v.getId() == R.id.item_anti_disconnect) {
                Bundle bundle = new Bundle();
                // The SDK config can override the page. The SDK value is used only for an SDK
                // build whose value is non-empty; every other case uses the standard URL. Example:
                // an SDK build with an empty value falls back to
                // HttpConstants.getAntiDisconnectUrl().
                String antiDisconnection = KeyConfig.sdkConfig().getAntiDisconnection();
                bundle.putString("url",
                        !Config.isSdk() || TextUtils.isEmpty(antiDisconnection) ? HttpConstants.getAntiDisconnectUrl() : antiDisconnection);
                LayerManager.get().add(new NormalWebviewLayer(), bundle);
            } else if (v.getId() == R.id.item_project_quality_adjust) {
                LayerManager.get().add(new ProjectQualityAdjustLayer());
            }
        }
    };

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Relies on the views bound in onCreate. Labels take c_t12, the four visible switches take
        // the themed switch drawable, and the clickable rows take the item selector. The VM
        // switch, its row and the touch-tips row get no theming here.
        keep_screen_light.setTextColor(theme.color(R.color.c_t12));
        set_touping_tips.setTextColor(theme.color(R.color.c_t12));
        sher_net.setTextColor(theme.color(R.color.c_t12));
        codec_type.setTextColor(theme.color(R.color.c_t12));
        clear_pari.setTextColor(theme.color(R.color.c_t12));
        ble_hud.setTextColor(theme.color(R.color.c_t12));
        tv_project_quality_adjust.setTextColor(theme.color(R.color.c_t12));
        lock_loat_button.setTextColor(theme.color(R.color.c_t12));
        anti_disconnect.setTextColor(theme.color(R.color.c_t12));
        vSwitch_keep_screen_light.setBackground(theme.drawable(this.getContext(), R.drawable.theme_ivi_personal_ic_switch));
        vSwitch_set_touping_tips.setBackground(theme.drawable(this.getContext(), R.drawable.theme_ivi_personal_ic_switch));
        vSwitch_setting_net_share.setBackground(theme.drawable(this.getContext(), R.drawable.theme_ivi_personal_ic_switch));
        vSwitch_setting_lockFloatButton.setBackground(theme.drawable(this.getContext(), R.drawable.theme_ivi_personal_ic_switch));

        vItem_codec_type.setBackground(theme.drawable(this.getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_anti_disconnect.setBackground(theme.drawable(this.getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_clear_pari.setBackground(theme.drawable(this.getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_ble_hud.setBackground(theme.drawable(this.getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_sher_net.setBackground(theme.drawable(this.getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_lock_loat_button.setBackground(theme.drawable(this.getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_project_quality_adjust.setBackground(theme.drawable(this.getContext(), R.drawable.theme_selector_mirror_music_item));
    }

    @Override
    public void onCreate(View parentView) {
        // Order matters here. Views are bound and listeners attached first, and showEnableItem
        // then uses the bound rows. initSwitchStates runs last, so setting the saved states passes
        // through changeListener. Only the five navigation rows get the click listener; rows
        // holding a switch are toggled through the switch itself.
        super.onCreate(parentView);
        vSwitch_keep_screen_light = (CheckBox) parentView.findViewById(R.id.switch_keep_screen_light);
        vSwitch_set_touping_tips = (CheckBox) parentView.findViewById(R.id.switch_set_touping_tips);
        vSwitch_setting_net_share = (CheckBox) parentView.findViewById(R.id.switch_setting_net_share);
        vSwitch_setting_lockFloatButton = (CheckBox) parentView.findViewById(R.id.switch_lock_loat_button);
        switch_use_vm = (CheckBox) parentView.findViewById(R.id.switch_use_vm);

        vSwitch_keep_screen_light.setOnCheckedChangeListener(changeListener);
        vSwitch_set_touping_tips.setOnCheckedChangeListener(changeListener);
        vSwitch_setting_net_share.setOnCheckedChangeListener(changeListener);
        vSwitch_setting_lockFloatButton.setOnCheckedChangeListener(changeListener);
        switch_use_vm.setOnCheckedChangeListener(changeListener);

        vItem_use_vm = (LinearLayout) parentView.findViewById(R.id.item_use_vm);
        vItem_codec_type = (LinearLayout) parentView.findViewById(R.id.item_codec_type);
        vItem_clear_pari = (LinearLayout) parentView.findViewById(R.id.item_clear_pari);
        vItem_project_quality_adjust = (LinearLayout) parentView.findViewById(R.id.item_project_quality_adjust);
        vItem_ble_hud = (LinearLayout) parentView.findViewById(R.id.item_ble_hud);
        vItem_lock_loat_button = (LinearLayout) parentView.findViewById(R.id.item_lock_loat_button);
        vItem_anti_disconnect = (LinearLayout) parentView.findViewById(R.id.item_anti_disconnect);
        vItem_codec_type.setOnClickListener(listener);
        vItem_clear_pari.setOnClickListener(listener);
        vItem_project_quality_adjust.setOnClickListener(listener);
        vItem_ble_hud.setOnClickListener(listener);
        vItem_anti_disconnect.setOnClickListener(listener);

        keep_screen_light = (TextView) parentView.findViewById(R.id.keep_screen_light);
        vItem_set_touping_tips = (LinearLayout) parentView.findViewById(R.id.item_set_touping_tips);
        set_touping_tips = (TextView) parentView.findViewById(R.id.set_touping_tips);
        vItem_sher_net = (LinearLayout) parentView.findViewById(R.id.item_sher_net);
        sher_net = (TextView) parentView.findViewById(R.id.sher_net);
        codec_type = (TextView) parentView.findViewById(R.id.codec_type);
        clear_pari = (TextView) parentView.findViewById(R.id.clear_pari);
        ble_hud = (TextView) parentView.findViewById(R.id.ble_hud);
        tv_project_quality_adjust = (TextView) parentView.findViewById(R.id.tv_project_quality_adjust);
        anti_disconnect = (TextView) parentView.findViewById(R.id.ble_anti_disconnect);
        lock_loat_button = (TextView) parentView.findViewById(R.id.lock_loat_button);
        showEnableItem();
        initSwitchStates();
    }

    /**
     * The clear-pair, net share and lock-float rows are set both visible and hidden here. The
     * touch-tips, HUD and anti-disconnect rows can only be hidden, so otherwise they keep their
     * layout visibility.
     */
    private void showEnableItem() {
        String connectInfo = SpUtil.getString(getContext(), "WIFI_CONNECTED_INFOS", "");
        if (!TextUtils.isEmpty(connectInfo)) {
            vItem_clear_pari.setVisibility(View.VISIBLE);
        } else {
            vItem_clear_pari.setVisibility(View.GONE);
        }
        if (Socks5Manager.getInstance().supportNetShare()) {
            vItem_sher_net.setVisibility(View.VISIBLE);
        } else {
            vItem_sher_net.setVisibility(View.GONE);
        }

        // With no recorded connect type the default is STANDARD, which is not NI, so the
        // lock-float row stays hidden.
        int mConnectType = SpUtil.getInt(getContext(), "KEY_RECORD_CONNECT_TYPE", ConnectType.STANDARD.value());
        ConnectType type = ConnectType.convertType(mConnectType);
        // The lock-float row is shown only for NI connections whose SDK config supports lockscreen
        // floating; every other case hides it.
        if (type == ConnectType.NI) {
            if (KeyConfig.sdkConfig().supportLockscreenFloating()) {
                vItem_lock_loat_button.setVisibility(View.VISIBLE);
            } else {
                vItem_lock_loat_button.setVisibility(View.GONE);
            }
        } else {
            vItem_lock_loat_button.setVisibility(View.GONE);
        }
        // The touch-tips row is hidden for Ford builds, for NI connections, or when the SDK config
        // lacks touch-tip support.
        if (Config.isFord() || type == ConnectType.NI || !KeyConfig.sdkConfig().supportTouchTips()) {
            vItem_set_touping_tips.setVisibility(View.GONE);
        }
        if (Config.isFord()) {
            vItem_ble_hud.setVisibility(View.GONE);
            vItem_anti_disconnect.setVisibility(View.GONE);
        }
        // Ford builds hide both rows above. SDK builds always hide the HUD row and keep
        // anti-disconnect only when their config supports it.
        if (Config.isSdk()) {
            vItem_ble_hud.setVisibility(View.GONE);
            if (!KeyConfig.sdkConfig().supportAntiDisconnection()) {
                vItem_anti_disconnect.setVisibility(View.GONE);
            }
        }
        vItem_use_vm.setVisibility(View.GONE); // 内置开关设置为不可见
    }


    private void initSwitchStates() {
        // Each switch is loaded from the store its handler writes to. SettingsDao holds screen
        // light, net share and touch tips (through its own query). SpUtil holds lock-float, which
        // defaults to true when unset, and the VM launch default.
        boolean screen_always_light = SettingsDao.getInstance(getContext()).querySettings(getContext(), "screen_always_light");
        vSwitch_keep_screen_light.setChecked(screen_always_light);
        boolean touping_tips = SettingsDao.getInstance(getContext()).queryInnerProjectTipsEnable(getContext());
        vSwitch_set_touping_tips.setChecked(touping_tips);
        boolean net_share = SettingsDao.getInstance(getContext()).querySettings(getContext(), "key_net_share");
        vSwitch_setting_net_share.setChecked(net_share);
        boolean showFloatButton = SpUtil.getBoolean(getContext(), "KEY_LOCK_FLOAT_BUTTON", true);
        vSwitch_setting_lockFloatButton.setChecked(showFloatButton);
        switch_use_vm.setChecked(SpUtil.isDefaultLaunchVirtualMachine(getContext()));
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_connect_settings;
    }

    @Override
    public String TAG() {
        return "ConnectSettingsLayer";
    }
}
