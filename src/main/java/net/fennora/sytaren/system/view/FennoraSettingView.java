/*
 * Builds a settings panel that shows connection, codec, update, network-share and pairing options
 * and saves each choice to preferences, the settings database or the car link. The constructor
 * inflates the layout and wires the click handlers. The host must then call onCreate, which fills
 * the checkboxes from stored values and only afterwards attaches the shared checked-change
 * listener. onCreate also registers a broadcast receiver for version-update actions and a theme
 * listener; onDestroy removes both. Version rows are filled from a JSON file in app-private
 * storage, and the same rows are refreshed by incoming broadcasts and by onWifiDirectChange and
 * onPXCConnectStateChange callbacks.
 */
package net.fennora.sytaren.system.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import cn.trinea.android.common.util.FileUtils;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.PackageServiceBridge;
import net.fennora.sytaren.bridge.SettingsBridge;
import net.fennora.sytaren.common.CarConnectConfirmPresenter;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.base.ConnectType;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.StandardOneButtonNoTitleDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ecsocksserver.Socks5Manager;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUTO_START_SETTING;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_STOP_SERVICE;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.CodecTypeUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.IBaseSettingView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FrameLayout that hosts the settings layout and answers lifecycle, connection-mode and theme
 * callbacks through the interfaces it implements.
 */
public class FennoraSettingView extends FrameLayout implements IBaseSettingView,
        CarConnectConfirmPresenter.OnConnectModeResetListener, OnThemeChangedListener {

    private static final String TAG = "FennoraSettingView";

    /**
     * Row containers and separator lines; onThemeChanged restyles them, and several are hidden or
     * shown depending on device configuration and connection state.
     */
    private View vItemEcUpdate, vItemEcUpdateNew, vItemAutoLaunchFennora, vItemClearConnectPair,
            vItemshareToCar, vItemencrypt, vItemAdvanceModeTips, vItemWifiDirect, vItemLockFloat,
            vEcUpdateNewRedPoint, vEcUpdateRedPoint, line_encrypt, line_wifi_direct_setting;
    /**
     * Labels recoloured by onThemeChanged; vEcUpdateVersionName is the one whose text changes,
     * showing either the current or the new version.
     */
    private TextView vEcUpdateVersionName, vWifiDirectName, vSoftCodec, vHardCodec, tvStandardSettingTitle,
            tvWifiDirectLabel, tvAdvanceModeTipsTitle, tvShareNetToCar, tvEcUpdateTitle,
            tvEcUpdateNewTitle, tvEncryptTitle, tvAutoLaunchFennoraTitle, tvClearConnectPairTitle,
            tvAdvanceModeTipsContent, tvEcUpdateNewContent, tvEncryptDesc, tvAutoLaunchFennoraContent,
            tvClearConnectPairContent, tvLockFloatButtonTitle, tvLockFloatButtonDesc;
    /**
     * Toggles that all share mCheckedChangeListener, which tells them apart by view id.
     */
    private CheckBox vAdvanceModeTips, vShareNet2Car, vAutoLaunchFennora, vLockFloatButton;

    /**
     * Groups let one visibility call hide or show a whole row, both its label and its checkbox.
     */
    private Group vGroupAutoLaunchFennora, vGroupShareNet2Car;

    /**
     * Null while unregistered; registerReceiver and unregisterReceiver use it to avoid registering
     * twice or unregistering a receiver that was never registered.
     */
    private Receiver mReceiver;

    public FennoraSettingView(Context context) {
        this(context, null);
    }

    public FennoraSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every shorter constructor ends here, so the inflate and the view lookup always run,
     * whichever constructor the layout inflater or code picks.
     */
    public FennoraSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates into this view itself, so findViewById in initView can find the layout's
        // children.
        inflate(context, R.layout.layout_fennora_settings, this);
        initView();
    }

    /**
     * Looks up every child view and attaches click handlers; checkbox state is not read here but
     * in init, called from onCreate.
     */
    private void initView() {
        tvStandardSettingTitle = findViewById(R.id.tv_standard_setting_title);
        vItemAdvanceModeTips = findViewById(R.id.v_advance_mode_tips);
        // Ford builds hide the advanced-tips row entirely; the height below is still set, which
        // has no visible effect while the row is gone.
        if (Config.isFord()) {
            vItemAdvanceModeTips.setVisibility(GONE);
        }
        ViewGroup.LayoutParams layoutParams = vItemAdvanceModeTips.getLayoutParams();
        // Converts 80 dp to pixels for the current screen; for example, at a density of 2.0 the
        // row becomes 160 px tall.
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        vItemAdvanceModeTips.setLayoutParams(layoutParams);
        vItemWifiDirect = findViewById(R.id.v_wifi_direct_setting);
        // The Wi-Fi Direct row appears only if the car's stored supported-connection value
        // includes Wi-Fi Direct.
        boolean supportWifiDirectConnect = PXCForCar.supportWifiDirectConnect(PXCForCar.getSupportConnect());
        vItemWifiDirect.setVisibility(supportWifiDirectConnect ? VISIBLE : GONE);
        vItemWifiDirect.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // When already connected, a tap asks to disconnect; otherwise it opens the Wi-Fi
                // Direct screen, but only if no car link is in progress.
                if (WifiDirectService.mWifiDirectConnected) {
                    // Moto or EasyRide builds use the virtual-screen dialog, others the phone
                    // mirror dialog; the factory can return null, so the dialog is only set up and
                    // shown when one was created.
                    BaseDialog dialog = Config.isMotoOrEasyRide() ? VirtualDialogFactory.create(StandardDialog.class) :
                            DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
                    if (dialog != null) {
                        dialog.setTitle(R.string.notice);
                        dialog.setContent(R.string.disconnect_wifi_direct);
                        dialog.setEnterText(R.string.ec_yes);
                        dialog.setCancelText(R.string.ec_no);
                        dialog.setActionListener(new StandardDialog.OnActionListener() {
                            @Override
                            public void onEnterClick() {
                                WifiDirectService.disconnect(getContext());
                                L.d(TAG, "set auto connect flag false from FennoraSettingView.vItemWifiDirect");
                                WifiDirectService.mAutoConnect = false; // 用户手动
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // isWifiDirectEnable shows a toast and returns false while the car link is
                    // connecting, so navigation is blocked in that state.
                    if (!isWifiDirectEnable()) return;
                    ActivityBridge.getImpl().toWifiDirectFragment();
                }
            }
        });
        vAdvanceModeTips = findViewById(R.id.cb_advance_mode_tips);
        vShareNet2Car = findViewById(R.id.cb_share_net_to_car);
        vGroupShareNet2Car = findViewById(R.id.group_share_net_to_car);
        // Called here so the share row starts with the right visibility before onCreate; init
        // calls it again with fresh state.
        checkShareNet2CarVisibility();
        vItemEcUpdate = findViewById(R.id.v_ec_update);
        vItemEcUpdate.setOnClickListener(mEcUpdateClickListener);
        vEcUpdateVersionName = findViewById(R.id.tv_ec_update_version_name);
        vWifiDirectName = findViewById(R.id.tv_wifi_direct_name);
        // Sets the Wi-Fi Direct name label straight away from the service's static connection
        // flag, since no change callback has arrived yet.
        onWifiDirectChange(WifiDirectService.mWifiDirectConnected);
        vItemEcUpdateNew = findViewById(R.id.v_ec_update_new);
        vItemEcUpdateNew.setOnClickListener(mEcUpdateClickListener);
        vEcUpdateNewRedPoint = findViewById(R.id.iv_ec_update_new_red_point);
        vEcUpdateRedPoint = findViewById(R.id.iv_ec_update_red_point);

        vSoftCodec = findViewById(R.id.tv_soft);
        vHardCodec = findViewById(R.id.tv_hard);
        OnSingleClickListener codecClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Only the hard-codec label counts as hard; a click on any other view with this
                // listener selects software.
                boolean isHard = v.equals(vHardCodec);
                CodecTypeUtil.setHardCoded(getContext(), isHard);
                // Stores the choice first, then greys out the selected label so that it cannot be
                // chosen again.
                checkCodec(isHard);
                // The new codec takes effect only after a restart, so a one-button dialog asks the
                // user to restart the app.
                BaseDialog dialog = Config.isMotoOrEasyRide() ? VirtualDialogFactory.create(StandardOneButtonNoTitleDialog.class) :
                        DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setContent(R.string.please_restart_app);
                    dialog.setEnterText(R.string.dialog_enter);
                    dialog.show();
                }
            }
        };
        vSoftCodec.setOnClickListener(codecClickListener);
        vHardCodec.setOnClickListener(codecClickListener);
        vAutoLaunchFennora = findViewById(R.id.cb_auto_launch_fennora);
        vGroupAutoLaunchFennora = findViewById(R.id.group_auto_launch_fennora);

        vItemencrypt = findViewById(R.id.v_encrypt);
        vItemAutoLaunchFennora = findViewById(R.id.v_auto_launch_fennora);
        vItemClearConnectPair = findViewById(R.id.v_clear_connect_pair);
        vItemshareToCar = findViewById(R.id.v_share_net_to_car);
        tvWifiDirectLabel = findViewById(R.id.tv_wifi_direct_label);
        tvAdvanceModeTipsTitle = findViewById(R.id.tv_advance_mode_tips_title);
        tvShareNetToCar = findViewById(R.id.tv_share_net_to_car);
        tvEcUpdateTitle = findViewById(R.id.tv_ec_update_title);
        tvEcUpdateNewTitle = findViewById(R.id.tv_ec_update_new_title);
        tvEncryptTitle = findViewById(R.id.tv_encrypt_title);
        tvAutoLaunchFennoraTitle = findViewById(R.id.tv_auto_launch_fennora_title);
        tvClearConnectPairTitle = findViewById(R.id.tv_clear_connect_pair_title);
        tvAdvanceModeTipsContent = findViewById(R.id.tv_advance_mode_tips_content);
        tvEcUpdateNewContent = findViewById(R.id.tv_ec_update_new_content);
        tvEncryptDesc = findViewById(R.id.tv_encrypt_desc);
        tvAutoLaunchFennoraContent = findViewById(R.id.tv_auto_launch_fennora_content);
        tvClearConnectPairContent = findViewById(R.id.tv_clear_connect_pair_content);

        vItemLockFloat = findViewById(R.id.v_lock_float_button);
        tvLockFloatButtonTitle = findViewById(R.id.tv_lock_float_button_title);
        tvLockFloatButtonDesc = findViewById(R.id.tv_lock_float_button_content);
        vLockFloatButton = findViewById(R.id.cb_lock_float_button);

        vItemClearConnectPair.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // An empty or missing connection-info preference means no car was ever paired, so
                // a toast is shown and no dialog opens.
                String info = SpUtil.getString(getContext(), "WIFI_CONNECTED_INFOS", "");
                if (TextUtils.isEmpty(info)) {
                    MToast.show(getContext(), R.string.ec_not_link_ec);
                    return;
                }
                BaseDialog dialog = Config.isMotoOrEasyRide() ? VirtualDialogFactory.create(StandardDialog.class) :
                        DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setTitle(R.string.ec_cancel_wifi_conn_match);
                    dialog.setContent(R.string.ec_cancel_wifi_conn_match_dialog);
                    dialog.setActionListener(new StandardDialog.OnActionListener() {
                        @Override
                        public void onEnterClick() {
                            L.d(TAG, "clear pair");
                            // On confirmation, clears the verification cache and stored HUIDs, the
                            // saved car capabilities and both MDNS refuse lists.
                            ClientVerify.clearCache();
                            ClientVerify.removeAllHUIDsFromSP(getContext());
                            SpUtil.removeSupportConnect();
                            SpUtil.removeSupportFunction();
                            MDNSClient.getInstance().clearRefuseList();
                            MDNSClient.getInstance().clearCarExitRefuseList();
                            // Sends the stop-service command only if a car link exists, then turns
                            // off net sharing and clears the charge state.
                            PXCService.getInstance(getContext()).getPXCForCar().addSendCmdIfConnected(new ECP_P2C_STOP_SERVICE(getContext()));
                            Socks5Manager.getInstance().setSupportNetShare(false);
                            CustomChargeManger.getInstance().clearPXCState(true);
                            // Only a BaseActivity host can refresh its connection display; any
                            // other context skips this step.
                            if (getContext() instanceof BaseActivity) {
                                ((BaseActivity) getContext()).refreshConnectState();
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });
        line_encrypt = findViewById(R.id.line_encrypt);
        line_wifi_direct_setting = findViewById(R.id.line_wifi_direct_setting);
    }

    /**
     * Returns false and shows a toast while the car link reports it is connecting; otherwise
     * returns true.
     */
    private boolean isWifiDirectEnable() {
        if (PXCService.getInstance(getContext()).getPXCForCar().isConnecting()) {
            CToast.show(R.string.toast_disconnect_pxc);
            return false;
        }
        return true;
    }


    /**
     * Copies stored settings into the widgets. onCreate runs it before initCheckedListener, so on
     * the first call these setChecked calls do not reach the shared listener.
     */
    private void init() {
        // Advanced-tips and net-share checkboxes are read from the settings database; codec state
        // comes from CodecTypeUtil.
        vAdvanceModeTips.setChecked(SettingsDao.getInstance(getContext()).queryInnerProjectTipsEnable(getContext()));
        checkShareNet2CarVisibility();
        vShareNet2Car.setChecked(SettingsDao.getInstance(getContext()).queryNetShareEnable(getContext()));
        checkEcUpdate();
        checkCodec(CodecTypeUtil.isHardCoded(getContext()));
        checkEcAutoStart();
        // While projection is connected and the host can project, it is asked to light the screen
        // and dim it later.
        if (getContext() instanceof BaseProjectableActivity) {
            if (MediaProjectService.getInstance().isProjectionConnected()) {
                ((BaseProjectableActivity) getContext()).lightScreenAndDarkLater();
            }
        }
        refreshLockFloatButton();
    }

    /**
     * Shows the lock-float row only when the recorded connect type is NI, and sets its checkbox
     * without firing the listener.
     */
    private void refreshLockFloatButton() {
        // With no recorded type, STANDARD's value is used, so the row stays hidden until an NI
        // connection has been recorded.
        ConnectType type = ConnectType.convertType(SpUtil.getInt(getContext(), "KEY_RECORD_CONNECT_TYPE", ConnectType.STANDARD.value()));
        if (type == ConnectType.NI) {
            vItemLockFloat.setVisibility(VISIBLE);
        } else {
            vItemLockFloat.setVisibility(GONE);
        }
        // Defaults to true, so the box appears checked until the user turns it off.
        boolean lockFloatButton = SpUtil.getBoolean(getContext(), "KEY_LOCK_FLOAT_BUTTON", true);
        // setChecked would fire the listener and save the value, log an event and notify
        // SettingsBridge; detaching the listener first keeps this refresh silent.
        vLockFloatButton.setOnCheckedChangeListener(null);
        vLockFloatButton.setChecked(lockFloatButton);
        vLockFloatButton.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    /**
     * Attaches the shared listener to three toggles; the lock-float toggle gets it in
     * refreshLockFloatButton instead.
     */
    private void initCheckedListener() {
        vAdvanceModeTips.setOnCheckedChangeListener(mCheckedChangeListener);
        vShareNet2Car.setOnCheckedChangeListener(mCheckedChangeListener);
        vAutoLaunchFennora.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    /**
     * Shows the auto-launch row only when the car has reported a setting (non-null) and projection
     * is connected.
     */
    private void checkEcAutoStart() {
        // Null means the car sent no auto-start value, which hides the row, unlike false, which
        // shows it unchecked.
        Boolean isAutoStart = PXCService.getInstance(getContext()).getPXCForCar().isEcAutoStart();
        if (isAutoStart == null) {
            vGroupAutoLaunchFennora.setVisibility(GONE);
        } else {
            if (MediaProjectService.getInstance().isProjectionConnected()) {
                vGroupAutoLaunchFennora.setVisibility(VISIBLE);
                // The checkbox can be changed only while isConnecting() returns true; at other
                // times it is visible but disabled.
                vAutoLaunchFennora.setEnabled(PXCService.getInstance(getContext()).getPXCForCar().isConnecting());
                vAutoLaunchFennora.setChecked(isAutoStart);
            } else {
                vGroupAutoLaunchFennora.setVisibility(GONE);
            }
        }
    }

    /**
     * Fills the update row from the local update JSON file, unless the device reports OTA support.
     */
    private void checkEcUpdate() {
        // When support_ota is stored as true, both update rows are hidden and the file is not
        // read; it defaults to false.
        if (SpUtil.getBoolean(getContext(), "support_ota", false)) {
            vItemEcUpdateNew.setVisibility(GONE);
            vItemEcUpdate.setVisibility(GONE);
            return;
        } else {
            // The second update row is hidden in every branch of this method.
            vItemEcUpdateNew.setVisibility(GONE);
        }
        // Only JSON parse errors are caught; on one, the views keep whatever state they had.
        try {
            StringBuilder ecUpdateStr = FileUtils.readFile(getEcUpdateFilePath(), StandardCharsets.UTF_8.name());
            L.d(TAG, "checkEcUpdate() ecUpdateStr: " + ecUpdateStr);
            // An empty or unreadable file hides the update row.
            if (ecUpdateStr != null && ecUpdateStr.length() > 0) {
                JSONObject jsonObject = new JSONObject(ecUpdateStr.toString());

                String old_version_name = jsonObject.optString("version_name");
                // A non-empty version_name shows the row with the current-version label followed
                // by the version, e.g. the label plus "5.0.1".
                if (old_version_name != null && old_version_name.length() > 0) {
                    vItemEcUpdate.setVisibility(VISIBLE);
                    vEcUpdateVersionName.setVisibility(VISIBLE);
                    vEcUpdateVersionName.setText(String.format
                            ("%s%s", getResources().getString(R.string.ec_current_version_show), old_version_name));
                } else {
                    vItemEcUpdate.setVisibility(GONE);
                }
                // A new version overwrites the text set above, because both use the same label;
                // with version_name "5.0.1" and new_version_name "5.1", the row shows the
                // new-version label plus "5.1".
                String new_version_name = jsonObject.optString("new_version_name");
                if (new_version_name != null && new_version_name.length() > 0) {
                    vEcUpdateVersionName.setVisibility(VISIBLE);
                    vEcUpdateVersionName.setText(String.format
                            ("%s%s", getResources().getString(R.string.ec_new_version_show), new_version_name));
                }
            } else {
                vItemEcUpdate.setVisibility(GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the active codec label and enables the other, so taps only switch to the option not
     * in use.
     */
    private void checkCodec(boolean isHard) {
        Theme theme = ThemeManager.get().getPhoneTheme();
        // The focus colour marks the currently selected, disabled option; the main text colour
        // marks the option that can still be tapped.
        int disableColor = theme.color(R.color.C_Text_Focus);
        int enableColor = theme.color(R.color.C_Text_Main);
        if (isHard) {
            vHardCodec.setEnabled(false);
            vHardCodec.setTextColor(disableColor);
            vSoftCodec.setEnabled(true);
            vSoftCodec.setTextColor(enableColor);
        } else {
            vHardCodec.setEnabled(true);
            vHardCodec.setTextColor(enableColor);
            vSoftCodec.setEnabled(false);
            vSoftCodec.setTextColor(disableColor);
        }
    }

    /**
     * Only the v_ec_update row acts on a tap; the second update row shares this listener but
     * matches no branch.
     */
    private final OnSingleClickListener mEcUpdateClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.v_ec_update) {
                StringBuilder ecUpdateStr = FileUtils.readFile(getEcUpdateFilePath(), StandardCharsets.UTF_8.name());
                L.d(TAG, "click v_ec_update ecUpdateStr: " + ecUpdateStr);
                try {
                    // Checks in order: missing file, empty file, then no version_name; any of
                    // these shows a toast asking to connect to the car. Invalid JSON instead
                    // throws and is only logged.
                    if (ecUpdateStr == null || ecUpdateStr.length() <= 0 || new JSONObject(ecUpdateStr.toString()).optString("version_name").length() <= 0) {
                        CToast.show(R.string.ec_toast_connect_car);
                        return;
                    }
                    // The update check runs only with an open network; otherwise a toast reports
                    // that no network is available.
                    if (NetUtils.isOpenNetWork(getContext())) {
                        PackageServiceBridge.getImpl().checkEcUpdate(true);
                    } else {
                        CToast.show(R.string.stander_network_avoid);
                    }
                } catch (JSONException e) {
                    L.e(TAG, e);
                }
            }
        }
    };

    /**
     * One handler for all four toggles, chosen by view id; each change is logged before it is
     * applied.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = (buttonView, isChecked) -> {
        // The logged event is the view path followed by "-true" or "-false".
        MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-" + isChecked);
        if (buttonView.getId() == R.id.cb_advance_mode_tips) {
            // Saved under key_inner_project_tips1, the same setting init reads back with
            // queryInnerProjectTipsEnable.
            SettingsDao.getInstance(getContext()).update(getContext(), "key_inner_project_tips1", isChecked);
        } else if (buttonView.getId() == R.id.cb_share_net_to_car) {
            SettingsDao.getInstance(getContext()).update(getContext(), "key_net_share", isChecked);
            // The preference is saved whatever happens; turning it on starts the SOCKS server only
            // if it is not already running and KeyConfig allows net share.
            if (isChecked) {
                if (!Socks5Manager.getInstance().isServiceStarted()) {
                    if (KeyConfig.get().supportNetShare()) {
                        Socks5Manager.getInstance().startSocksServer(PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo());
                    } else {
                        L.e(TAG, "not support netShare");
                    }
                }
            } else if (Socks5Manager.getInstance().isServiceStarted()) {
                Socks5Manager.getInstance().stopSocksServer();
            }
        } else if (buttonView.getId() == R.id.cb_auto_launch_fennora) {
            // Stores the new auto-start value locally, then sends it to the car if a connection
            // exists.
            PXCService.getInstance(getContext()).getPXCForCar().setEcAutoStart(isChecked);
            PXCService.getInstance(getContext()).getPXCForCar().addSendCmdIfConnected(
                    new ECP_P2C_AUTO_START_SETTING(getContext()).setSettingStatus(isChecked));
        } else if (buttonView.getId() == R.id.cb_lock_float_button) {
            // Saved under the same key refreshLockFloatButton reads, then passed on so the
            // floating button can react.
            SpUtil.put(getContext(), "KEY_LOCK_FLOAT_BUTTON", isChecked);
            SettingsBridge.getImpl().onShowFloatButtonSettingChanged(isChecked);
        }
    };

    /**
     * Shows or hides the whole net-share row from Socks5Manager's current support flag; it is
     * called on creation, in init and on each link state change.
     */
    private void checkShareNet2CarVisibility() {
        if (Socks5Manager.getInstance().supportNetShare()) {
            vGroupShareNet2Car.setVisibility(VISIBLE);
        } else {
            vGroupShareNet2Car.setVisibility(GONE);
        }
    }

    /**
     * Call order matters: init fills values before listeners are attached, so restoring state does
     * not save settings or send commands again.
     */
    @Override
    public void onCreate() {
        init();
        initCheckedListener();
        registerReceiver();
        ThemeManager.get().addPhoneThemeChangeListener(this);
    }

    /**
     * Undoes onCreate's registrations; unregisterReceiver is skipped if no receiver is held.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver();
        ThemeManager.get().removePhoneThemeChangeListener(this);
    }

    @Override
    public void onRepeatedly(boolean isRepeatedly) {

    }

    @Override
    public void onResetSelectMode() {

    }

    /**
     * Refreshes the lock-float row only while media data is arriving and the build is not Moto or
     * EasyRide.
     */
    @Override
    public void onEasyConnected(boolean isEasyConnected) {
        if (MediaProjectService.isDataReceiving()) {
            if (!Config.isMotoOrEasyRide()) {
                refreshLockFloatButton();
            }
        }
    }

    @Override
    public void onPXCConnectStateChange() {
        checkShareNet2CarVisibility();
    }

    /**
     * Shows the connected peer's name, or a not-connected string, from the static state in
     * WifiDirectService.
     */
    @Override
    public void onWifiDirectChange(boolean isConnected) {
        // Returns quietly if the name view is missing.
        if (vWifiDirectName == null) return;
        if (isConnected) {
            vWifiDirectName.setText(WifiDirectService.mConnectedName);
        } else {
            vWifiDirectName.setText(R.string.wifi_direct_not_connect);
        }
    }

    /**
     * Inner class so it can update this view's update row directly; the version_update actions
     * re-run checkEcUpdate, and the _change action also re-runs checkEcAutoStart.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are matched ignoring case. "fennora_version_has_update" shows the new
            // version, while "fennora_version_update_last" shows the current one. Empty extras
            // leave the UI unchanged.
            if (action != null && action.length() > 0) {
                if (action.equalsIgnoreCase("fennora_version_update")) {
                    checkEcUpdate();
                } else if (action.equalsIgnoreCase("fennora_version_update_last_change")) {
                    checkEcAutoStart();
                    checkEcUpdate();
                } else if (action.equalsIgnoreCase("fennora_version_has_update")) {
                    String old_version_name = intent.getStringExtra("version_name");
                    if (old_version_name != null && old_version_name.length() > 0) {
                        vItemEcUpdate.setVisibility(VISIBLE);
                        vEcUpdateVersionName.setVisibility(VISIBLE);
                        vEcUpdateVersionName.setText(String.format
                                ("%s%s", getResources().getString(R.string.ec_new_version_show), old_version_name));
                    }
                } else if (action.equalsIgnoreCase("fennora_version_update_last")) {
                    String version_name = intent.getStringExtra("fennora_version");
                    if (version_name != null && version_name.length() > 0) {
                        vItemEcUpdate.setVisibility(VISIBLE);
                        vEcUpdateVersionName.setVisibility(VISIBLE);
                        vEcUpdateVersionName.setText(String.format
                                ("%s%s", getResources().getString(R.string.ec_current_version_show), version_name));
                    }
                }
            }
        }
    }

    /**
     * The flags overload of registerReceiver exists from API 26 (O), so older devices use the
     * two-argument form.
     */
    private void registerReceiver() {
        // Repeated onCreate calls register only once, because the receiver field stays set until
        // unregisterReceiver clears it.
        if (mReceiver == null) {
            mReceiver = new Receiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("fennora_version_update");
            intentFilter.addAction("fennora_version_has_update");
            intentFilter.addAction("fennora_version_update_last");
            intentFilter.addAction("fennora_version_update_last_change");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(mReceiver, intentFilter);
            }
        }
    }

    /**
     * Clearing the field afterwards lets a later onCreate register a new receiver.
     */
    private void unregisterReceiver() {
        if (mReceiver != null) {
            getContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Re-applies the theme's colours and list-item drawables to every row, label and separator;
     * the codec labels are recoloured only when checkCodec runs.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        tvStandardSettingTitle.setBackgroundColor(theme.color(R.color.C_Main_BG));
        tvStandardSettingTitle.setTextColor(theme.color(R.color.C_Text_Scend));
        vItemWifiDirect.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        vItemAdvanceModeTips.setBackgroundColor(theme.color(R.color.C_List_Bg));
        vItemshareToCar.setBackgroundColor(theme.color(R.color.C_List_Bg));
        vItemEcUpdate.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        vItemEcUpdateNew.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        vItemencrypt.setBackgroundColor(theme.color(R.color.C_List_Bg));
        vItemAutoLaunchFennora.setBackgroundColor(theme.color(R.color.C_List_Bg));
        vItemClearConnectPair.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        vItemLockFloat.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_list_item));
        tvWifiDirectLabel.setTextColor(theme.color(R.color.C_Text_Main));
        tvAdvanceModeTipsTitle.setTextColor(theme.color(R.color.C_Text_Main));
        tvShareNetToCar.setTextColor(theme.color(R.color.C_Text_Main));
        tvEcUpdateTitle.setTextColor(theme.color(R.color.C_Text_Main));
        tvEcUpdateNewTitle.setTextColor(theme.color(R.color.C_Text_Main));
        tvEncryptTitle.setTextColor(theme.color(R.color.C_Text_Main));
        tvAutoLaunchFennoraTitle.setTextColor(theme.color(R.color.C_Text_Main));
        tvClearConnectPairTitle.setTextColor(theme.color(R.color.C_Text_Main));
        tvLockFloatButtonTitle.setTextColor(theme.color(R.color.C_Text_Main));
        vWifiDirectName.setTextColor(theme.color(R.color.C_Text_Scend));
        tvAdvanceModeTipsContent.setTextColor(theme.color(R.color.C_Text_Scend));
        vEcUpdateVersionName.setTextColor(theme.color(R.color.C_Text_Scend));
        tvEcUpdateNewContent.setTextColor(theme.color(R.color.C_Text_Scend));
        tvEncryptDesc.setTextColor(theme.color(R.color.C_Text_Scend));
        tvAutoLaunchFennoraContent.setTextColor(theme.color(R.color.C_Text_Scend));
        tvClearConnectPairContent.setTextColor(theme.color(R.color.C_Text_Scend));
        tvLockFloatButtonDesc.setTextColor(theme.color(R.color.C_Text_Scend));
        line_encrypt.setBackgroundColor(theme.color(R.color.C_List_Line));
        line_wifi_direct_setting.setBackgroundColor(theme.color(R.color.C_List_Line));
    }

    /**
     * Path of the update JSON that checkEcUpdate and the update click handler read, kept in the
     * app's private "my-bins" directory.
     */
    private String getEcUpdateFilePath() {
        return getContext().getDir("my-bins", Context.MODE_PRIVATE).getAbsolutePath() + "/net_fennora_update_5.0.json";
    }

    /**
     * Hides the lock-float and advanced-tips rows; refreshLockFloatButton can show the lock-float
     * row again if the recorded connect type is NI.
     */
    public void hideDesignView() {
        vItemLockFloat.setVisibility(GONE);
        vItemAdvanceModeTips.setVisibility(GONE);
    }
}
