/*
 * Debug settings screen: onViewCreated binds every control from the layout, then onActivityCreated
 * loads each stored value into its control and only afterwards attaches the listeners, so
 * restoring a value does not write it straight back. Most toggles read and write flags on the
 * DebugManager singleton; the encode frame rate goes through SpUtil, the audio focus log through
 * SoundMixTrack and the navigation speed through the static Constant.EMULATOR_NAVIGATION_SPEED.
 * Buttons open other fragments through ActivityBridge, show dialogs, dump runtime state or hand
 * log files to shareFile. Repeated fast taps on the device id and on its title unlock hidden
 * controls or flip an OTA debug flag.
 */
package net.fennora.sytaren.system.view.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.Constant;
import net.fennora.sytaren.common.SoundMixTrack;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.debug.EnvironmentType;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.inter.OnQrScanExecuteListener;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.iflytek.IFlytekUnZipUtil;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.dialogs.WhichLogDialog;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.EcFps;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SettingsCompat;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Fragment holding the debug controls; apart from view references it keeps no state of its own, as
 * every setting lives in DebugManager, SpUtil, SoundMixTrack, Config or Constant.
 */
@Deprecated
public class DebugFragment extends BaseFragment {

    /**
     * View references are assigned in onViewCreated and used by onActivityCreated and
     * onThemeChanged, so they are null until onViewCreated has run.
     */
    private TextView vAppInfo;
    private TextView vDeviceIdTitle;
    private TextView vDeviceId;
    private Button vCopyDeviceId;
    private CheckBox vAppLog;
    private Button vShareLog;
    private Button vViewPanicLog;
    private CheckBox vWriteAoaLog;
    private CheckBox vWritePXSJLog;
    private CheckBox vWritePXSJInstallLog;
    private CheckBox vWritePXSJUnInstallLog;
    private CheckBox vWritePXSJStartLog;
    private CheckBox vPXSJLogPrintFPS;
    private CheckBox vDebugTouchCoord;
    private CheckBox vWriteVoice2File;
    private CheckBox vWritePxsjAudio2File;
    private CheckBox vAllowPhoneIntoPxsj;
    private CheckBox vEmulateNavigation;
    private CheckBox vEnableMVW;
    private CheckBox vPermissionChecked;
    private Button vSoundMixCheck;
    private CheckBox vCbAudioFocusLog;
    private CheckBox vBlueToothCheck;
    private CheckBox vShowEncodeFps;
    private CheckBox vBleLog;
    private CheckBox vWriteIMLog;
    private CheckBox vEnvironment;
    private CheckBox vWritrMDNSLog;
    private CheckBox vSplitMirror;
    private CheckBox vIgnoreDeviceLevel;
    private CheckBox vIgnoreTwinspaceSwitch;
    private CheckBox vSupportVmMultiple;
    private CheckBox vDisableCarDesktop;
    private CheckBox vEnableTestDelay;
    private CheckBox vEnableSaveH264ToFile;
    private Button btn_dump_sys;
    private Button vLocalRomBtn;
    private TextView vLocalRomInfo;
    private RadioGroup vSettingEncodeFps;

    /**
     * Group owner intent controls: the container is shown only while the enabling box is checked,
     * and the add and reduce handlers keep the value between -1 and 15.
     */
    private CheckBox vGroupOwnerIntentChecked;
    private LinearLayout vGroupOwnerIntentContainer;
    private TextView vGroupOwnerIntent;
    private Button vGroupOwnerIntentAdd;
    private Button vGroupOwnerIntentReduce;
    /**
     * Speed label and buttons that change the shared static navigation speed in steps of 10.
     */
    private TextView tvCurrentSpeed;
    private Button vSpeedAdd;
    private Button vSpeedReduce;

    /**
     * Mvw word intent controls, stepped by 50 between 500 and 1500; the parent row is made visible
     * by the device-id tap sequence.
     */
    private CheckBox vMvwWordIntentChecked;
    private LinearLayout vMvwWordIntentParent;
    private LinearLayout vMvwWordIntentContainer;
    private TextView vMvwWordIntent;
    private Button vMvwWordIntentAdd;
    private Button vMvwWordIntentReduce;
    private Button btMvwSettingPage;

    /**
     * Spinner for the scale ratio stored by DebugManager, filled in initSpinner.
     */
    private Spinner vRvScaleRatioSpinner;
    private Button vShareIflytekLog;
    private Button vSelectEnvironment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_debug, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The back arrow hands the press to the host activity's own back handling.
        view.findViewById(R.id.iv_back).setOnClickListener(v -> mActivity.onBackPressed());
        vAppInfo = view.findViewById(R.id.tv_app_info);
        vDeviceIdTitle = view.findViewById(R.id.tv_uuid);
        vDeviceId = view.findViewById(R.id.tv_device_id);
        vCopyDeviceId = view.findViewById(R.id.btn_copy_device_id);
        btn_dump_sys = view.findViewById(R.id.btn_dump_sys);
        vAppLog = view.findViewById(R.id.cb_app_log);
        vShareLog = view.findViewById(R.id.btn_share_log);
        vViewPanicLog = view.findViewById(R.id.btn_view_panic_log);
        vWriteAoaLog = view.findViewById(R.id.cb_write_aoa_log);
        vWritePXSJLog = view.findViewById(R.id.cb_write_pxsj_log);
        vWritePXSJInstallLog = view.findViewById(R.id.cb_write_pxsj_install_log);
        vWritePXSJUnInstallLog = view.findViewById(R.id.cb_write_pxsj_uninstall_log);
        vWritePXSJStartLog = view.findViewById(R.id.cb_write_pxsj_start_log);
        vPXSJLogPrintFPS = view.findViewById(R.id.cb_log_print_pxsj_fps);
        vDebugTouchCoord = view.findViewById(R.id.cb_enable_debug_touch_coord);
        vWriteVoice2File = view.findViewById(R.id.cb_write_voice_file);
        vWritePxsjAudio2File = view.findViewById(R.id.cb_write_pxsj_audio_file);
        vAllowPhoneIntoPxsj = view.findViewById(R.id.cb_allow_phone_into_pxsj);
        vEmulateNavigation = view.findViewById(R.id.cb_emulate_navigation);
        vEnableMVW = view.findViewById(R.id.cb_enable_mvw);
        vPermissionChecked = view.findViewById(R.id.btn_permission_checked);
        // Forced visible whatever visibility the layout gives it.
        vPermissionChecked.setVisibility(View.VISIBLE);
        vSoundMixCheck = view.findViewById(R.id.btn_sound_mix_check);
        vCbAudioFocusLog = view.findViewById(R.id.cb_audio_focus_log);
        vBlueToothCheck = view.findViewById(R.id.cb_bluetooth_pair);
        vWriteIMLog = view.findViewById(R.id.cb_im_log);
        vEnvironment = view.findViewById(R.id.cb_environment);
        vWritrMDNSLog = view.findViewById(R.id.cb_mdsn_log);
        vSplitMirror = view.findViewById(R.id.cb_split_mirror);
        vIgnoreDeviceLevel = view.findViewById(R.id.cb_ignore_device_level);
        vIgnoreTwinspaceSwitch = view.findViewById(R.id.cb_ignore_twinspace_switch);
        vLocalRomBtn = view.findViewById(R.id.btn_local_rom);
        vLocalRomInfo = view.findViewById(R.id.tv_local_rom);
        vSupportVmMultiple = view.findViewById(R.id.cb_support_vm_multiple);
        vDisableCarDesktop = view.findViewById(R.id.cb_disable_car_desktop);
        vEnableTestDelay = view.findViewById(R.id.cb_enable_test_delay);
        vEnableSaveH264ToFile = view.findViewById(R.id.cb_enable_save_h264_to_file);
        vShowEncodeFps = view.findViewById(R.id.cb_show_encode_fps);
        vSettingEncodeFps = view.findViewById(R.id.rg_setting_fps);
        vShareIflytekLog = view.findViewById(R.id.btn_share_iflytek_log);
        // The test-delay and H264 boxes appear only in a sandbox config; the H264 box can still be
        // revealed later by the device-id tap sequence.
        vEnableTestDelay.setVisibility(Config.get().isSandbox() ? View.VISIBLE : View.GONE);
        vEnableSaveH264ToFile.setVisibility(Config.get().isSandbox() ? View.VISIBLE : View.GONE);
        vBleLog = view.findViewById(R.id.cb_ble_log);

        vGroupOwnerIntentChecked = view.findViewById(R.id.cb_group_owner_intent);
        vGroupOwnerIntentContainer = view.findViewById(R.id.ll_group_owner_intent);
        vGroupOwnerIntent = view.findViewById(R.id.tv_group_owner_intent);
        vGroupOwnerIntentAdd = view.findViewById(R.id.btn_group_owner_intent_add);
        vGroupOwnerIntentReduce = view.findViewById(R.id.btn_group_owner_intent_reduce);
        vMvwWordIntentParent = view.findViewById(R.id.ll_mvm_word_parent);
        vMvwWordIntentChecked = view.findViewById(R.id.cb_mvm_word_intent);
        vMvwWordIntentContainer = view.findViewById(R.id.ll_mvm_word_intent);
        vMvwWordIntent = view.findViewById(R.id.tv_mvm_word_intent);
        vMvwWordIntentAdd = view.findViewById(R.id.btn_mvm_word_intent_add);
        vMvwWordIntentReduce = view.findViewById(R.id.btn_mvm_word_intent_reduce);
        btMvwSettingPage = view.findViewById(R.id.btn_mvm_word_page);

        tvCurrentSpeed = view.findViewById(R.id.tv_speed_adjust);
        vSpeedAdd = view.findViewById(R.id.btn_speed_adjust_add);
        vSpeedReduce = view.findViewById(R.id.btn_speed_adjust_reduce);
        vSelectEnvironment = view.findViewById(R.id.select_environment);
        // Spinner setup needs the inflated view and reads the stored ratio immediately.
        initSpinner(view);
    }

    /**
     * Fills the spinner with five fixed ratios, selects the stored one and writes each later
     * choice back to DebugManager. The stored ratio is matched by exact float equality: a stored
     * 1.5f selects position 1, while a stored 1.25f gives indexOf -1, and any exception from
     * selecting that position is caught and logged instead of breaking view setup.
     */
    private void initSpinner(@NonNull View view) {
        List<Float> scaleRatio = Arrays.asList(1.0f, 1.5f, 2.0f, 2.5f, 3.0f);
        vRvScaleRatioSpinner = view.findViewById(R.id.spinner_rv_scale_ratio);
        ArrayAdapter<Float> ratioArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, scaleRatio);
        vRvScaleRatioSpinner.setAdapter(ratioArrayAdapter);
        float rvScaleRatio = DebugManager.get().getRvScaleRatio();
        try {
            vRvScaleRatioSpinner.setSelection(scaleRatio.indexOf(rvScaleRatio), true);
        } catch (Exception e) {
            L.e(getSelfTag(), e);
        }
        // The listener is attached only after the initial selection has been made.
        vRvScaleRatioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list given to the adapter, so position 2 stores 2.0f.
                DebugManager.get().setRvScaleRatio(scaleRatio.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Runs after onViewCreated, so every field is bound here. Each block loads the stored value
     * first and only then sets its listener; reversing that order would make setChecked fire the
     * listener and store the same value again.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        vShareLog.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                L.e(getSelfTag(), "share log", true);
                // The share request is logged before the file dialog opens, so it is recorded even
                // if the user cancels.
                VMBridge.getImpl().writeLog(getSelfTag() + " share log, [FLUSH LOG]", true);

                WhichLogDialog whichLogDialog = DialogFactory.createPhoneDialog(WhichLogDialog.class);
                // The factory can return null, in which case nothing is shown and nothing is
                // shared.
                if (whichLogDialog != null) {
                    // The dialog is dismissed before the chosen file goes to shareFile.
                    whichLogDialog.setListener(file -> {
                        whichLogDialog.dismiss();
                        DebugFragment.this.shareFile(file);
                    });
                    whichLogDialog.show();
                }
            }
        });
        // Opens the panic log viewer as another fragment through ActivityBridge.
        vViewPanicLog.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityBridge.getImpl().addFragment(new PanicLogFragment());
            }
        });
        vAppLog.setChecked(DebugManager.get().isWriteLog());
        vWriteAoaLog.setChecked(DebugManager.get().isWriteAoaLog());
        // The environment box only mirrors Config's sandbox flag; it gets no listener, so toggling
        // it stores nothing here.
        vEnvironment.setChecked(Config.get().isSandbox());
        vWritePXSJLog.setChecked(DebugManager.get().isWritePxsjLog());
        vWritePXSJInstallLog.setChecked(DebugManager.get().isWritePxsjInstallLog());
        vWritePXSJUnInstallLog.setChecked(DebugManager.get().isWritePxsjUnInstallLog());
        vWritePXSJStartLog.setChecked(DebugManager.get().isWritePxsjStartLog());
        vPXSJLogPrintFPS.setChecked(DebugManager.get().isPrintPxsjLogFPS());
        vDebugTouchCoord.setChecked(DebugManager.get().isDebugTouchCoord());
        vWriteVoice2File.setChecked(DebugManager.get().isWriteVoice2File());
        vWritePxsjAudio2File.setChecked(DebugManager.get().isWritePxsjAudio2File());
        vAllowPhoneIntoPxsj.setChecked(DebugManager.get().isAllowPhoneIntoPxsj());
        vEmulateNavigation.setChecked(DebugManager.get().isEmulateNavigation());
        vEnableMVW.setChecked(DebugManager.get().isEnableMVW());
        vBlueToothCheck.setChecked(DebugManager.get().isCloseBlueToothPair());
        vWriteIMLog.setChecked(DebugManager.get().isWriteIMLog());
        vWritrMDNSLog.setChecked(DebugManager.get().isEnableMdnsLog());
        vEnableTestDelay.setChecked(DebugManager.get().isEnableTestDelay());
        vSplitMirror.setChecked(DebugManager.get().isSplitMirrorEnabled());
        vIgnoreDeviceLevel.setChecked(DebugManager.get().ignoreDeviceLevel());
        vIgnoreTwinspaceSwitch.setChecked(DebugManager.get().ignoreTwinspaceSwitch());
        // Shows the stored local ROM path as plain text; the scan callback below updates it.
        vLocalRomInfo.setText(DebugManager.get().getVmLocalRomPath());
        vSupportVmMultiple.setChecked(DebugManager.get().supportVmMultiple());
        vDisableCarDesktop.setChecked(DebugManager.get().disableCarDesktop());
        vEnableSaveH264ToFile.setChecked(DebugManager.get().isEnableSaveH264ToFile());
        vShowEncodeFps.setChecked(DebugManager.get().showEncodeFps());
        // Checks the radio button matching the stored frame rate. This runs before the group
        // listener exists, so restoring the selection does not call SpUtil.setEcFps.
        EcFps ecFps = SpUtil.getEcFps();
        switch (ecFps) {
            case HIGH : {
                RadioButton radioButton = vSettingEncodeFps.findViewById(R.id.rb_fps_high);
                radioButton.setChecked(true);
                break;
            }
            case MIDDLE : {
                RadioButton radioButton = vSettingEncodeFps.findViewById(R.id.rb_fps_middle);
                radioButton.setChecked(true);
                break;
            }
            case LOW : {
                RadioButton radioButton = vSettingEncodeFps.findViewById(R.id.rb_fps_low);
                radioButton.setChecked(true);
                break;
            }
        }
        vBleLog.setChecked(DebugManager.get().isWriteBleLog());
        // Listeners are attached only from here on, after all restored states above.
        vAppLog.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWriteLog(isChecked));
        vWriteAoaLog.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWriteAoaLog(isChecked));
        vWritePXSJLog.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWritePxsjLog(isChecked));
        vWritePXSJInstallLog.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWritePxsjInstallLog(isChecked));
        vWritePXSJUnInstallLog.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWritePxsjUnInstallLog(isChecked));
        vWritePXSJStartLog.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWritePxsjStartLog(isChecked));
        vPXSJLogPrintFPS.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setPrintPxsjLogFPS(isChecked));
        vWriteIMLog.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWriteIMLog(isChecked));
        vWritrMDNSLog.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWriteMDNSLog(isChecked));
        vIgnoreDeviceLevel.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setIgnoreDeviceLevel(isChecked));
        vIgnoreTwinspaceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setIgnoreTwinspaceSwitch(isChecked));
        vSupportVmMultiple.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setSupportVmMultiple(isChecked));
        vDisableCarDesktop.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setDisableCarDesktop(isChecked));
        vEnableTestDelay.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setEnableTestDelay(isChecked));
        vSplitMirror.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setSplitMirrorEnabled(isChecked));
        vEnableSaveH264ToFile.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setEnableSaveH264ToFile(isChecked));
        vDebugTouchCoord.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setDebugTouchCoord(isChecked));
        vWriteVoice2File.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWriteVoice2File(isChecked));
        vWritePxsjAudio2File.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWritePxsjAudio2File(isChecked));
        vAllowPhoneIntoPxsj.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setAllowPhoneIntoPxsj(isChecked));
        vEmulateNavigation.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setEmulateNavigation(isChecked));
        // A QR scan supplies the local ROM path; the scanned string is shown and stored exactly as
        // received.
        vLocalRomBtn.setOnClickListener(view -> ActivityBridge.getImpl().toQrFragment(getSelfTag(), new OnQrScanExecuteListener() {
            @Override
            public void onScanCallBack(String rom) {
                vLocalRomInfo.setText(rom);
                DebugManager.get().setVmLocalRomPath(rom);
            }
        }));
        // One listener serves both speed buttons. The add id raises the static speed by 10 and any
        // other id lowers it by 10, with no bounds, so 60 becomes 70 or 50. The value lives only
        // in Constant and is shared with every other reader of that field.
        OnSingleClickListener onSingleClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (v.getId() == R.id.btn_speed_adjust_add) {
                    Constant.EMULATOR_NAVIGATION_SPEED = Constant.EMULATOR_NAVIGATION_SPEED + 10;
                } else {
                    Constant.EMULATOR_NAVIGATION_SPEED = Constant.EMULATOR_NAVIGATION_SPEED - 10;
                }
                updateEmulatorSpeed(Constant.EMULATOR_NAVIGATION_SPEED);
            }
        };
        // Shows the current speed before any tap.
        updateEmulatorSpeed(Constant.EMULATOR_NAVIGATION_SPEED);
        vSpeedReduce.setOnClickListener(onSingleClickListener);
        vSpeedAdd.setOnClickListener(onSingleClickListener);


        vEnableMVW.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setEnableMVW(isChecked));
        vBlueToothCheck.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setCloseBlueToothPair(isChecked));
        // Storing the flag needs overlay permission. Without it the box is forced back off and the
        // overlay permission request is started, so nothing is stored for either a check or an
        // uncheck in that state.
        vShowEncodeFps.setOnCheckedChangeListener((buttonView, selected) -> {
            if (SettingsCompat.hasSystemAlertWindowPermission(getContext())) {
                DebugManager.get().setShowEncodeFps(selected);
            } else {
                buttonView.setChecked(false);
                SettingsCompat.requestOverLay(getActivity());
            }
        });
        // Ids other than the three buttons, such as -1 when the group is cleared, store nothing.
        vSettingEncodeFps.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rb_fps_high) {
                    SpUtil.setEcFps(EcFps.HIGH);
                } else if (i == R.id.rb_fps_middle) {
                    SpUtil.setEcFps(EcFps.MIDDLE);
                } else if (i == R.id.rb_fps_low) {
                    SpUtil.setEcFps(EcFps.LOW);
                }
            }
        });
        // The preference stores the inverse of the box, so checking it writes false to
        // first_permission_request_for_debug. The box is never loaded from that preference, so it
        // starts in the layout's state.
        vPermissionChecked.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SpUtil.put(mActivity, "first_permission_request_for_debug", !isChecked);
            L.d("DebugFragment", "is first request = " + DangerPermissionCheckHelper.isFirstRequest() + ", isChecked = " + isChecked);
        });

        vBleLog.setOnCheckedChangeListener((buttonView, isChecked) -> DebugManager.get().setWriteBleLog(isChecked));
        // Set from SoundMixTrack before its listener, like the other boxes.
        vCbAudioFocusLog.setChecked(SoundMixTrack.getInstance().isEnableLog());
        vCbAudioFocusLog.setOnCheckedChangeListener((buttonView, isChecked) -> SoundMixTrack.getInstance().enableLog(isChecked));
        vSoundMixCheck.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityBridge.getImpl().addFragment(new SoundMixFragment());
            }
        });
        vAppInfo.setText(DebugManager.getFormatVersionInfo(getContext()));
        vDeviceId.setText(AppUtil.getImei(getContext()));
        // Hidden unlock: each tap shifts the ten-slot timestamp history left and puts the newest
        // uptime at index 9, so mHints[5] holds the fifth most recent tap. Five taps within 3000
        // ms, with the host being a BaseActivity, trigger the unlock. An untouched slot is 0 and
        // only passes within 3000 ms of boot. The history is reset afterwards, so the next unlock
        // needs five fresh taps.
        vDeviceId.setOnClickListener(new View.OnClickListener() {
            long[] mHints = new long[10];

            @Override
            public void onClick(View v) {
                System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                if (SystemClock.uptimeMillis() - mHints[5] <= 3000 && getActivity() instanceof BaseActivity) {
                    mHints = new long[10];
                    // Only shows the three controls; nothing on this screen hides them again.
                    vEnableSaveH264ToFile.setVisibility(View.VISIBLE);
                    vMvwWordIntentParent.setVisibility(View.VISIBLE);
                    vEnvironment.setVisibility(View.VISIBLE);
                }
            }
        });
        // Same tap history, but mHints[2] is the eighth most recent tap, so eight taps within 3000
        // ms flip the OTA debug flag. The device id text is then read again after the flip.
        vDeviceIdTitle.setOnClickListener(new View.OnClickListener() {
            long[] mHints = new long[10];

            @Override
            public void onClick(View v) {
                System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                if (SystemClock.uptimeMillis() - mHints[2] <= 3000) {
                    mHints = new long[10];
                    DebugManager.get().setDebugOTA(!DebugManager.get().isDebugOTA());
                    vDeviceId.setText(AppUtil.getImei(getContext()));
                }
            }
        });
        vCopyDeviceId.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // getActivity returns null once the fragment is detached; then nothing is copied
                // and no toast is shown.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ClipboardManager mClipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    mClipboardManager.setPrimaryClip(ClipData.newPlainText("DEVICE_ID", AppUtil.getImei(getContext())));
                    CToast.show("已复制DeviceId");
                }
            }
        });
        btn_dump_sys.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Builds a plain-text report from the PXCService dump, the MediaProjectService
                // dump on Lollipop and later, and the music player status. It then adds the thread
                // count followed by every live thread with its state, one per line.
                StringBuilder dump = new StringBuilder(PXCService.getInstance(mActivity).dump());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dump.append("\n");
                    dump.append(MediaProjectService.getInstance().dump());
                }
                dump.append("\n");
                dump.append(MusicPlayerStatusManager.dump());

                dump.append("\nThreads: ");
                // getAllStackTraces gives a snapshot of live threads at this moment, and only its
                // key set is used.
                Set<Thread> threads = Thread.getAllStackTraces().keySet();
                if (threads != null) {
                    dump.append(threads.size());
                    dump.append("\n");
                    for (Thread thread : threads) {
                        dump.append(thread).append(":").append(thread.getState()).append("\n");
                    }
                }
                if (dump.length() > 0) {
                    // The dialog factory can return null; then the report is dropped.
                    EcDebugDialog ecDebugDialog = VirtualDialogFactory.create(EcDebugDialog.class);
                    if (ecDebugDialog != null) {
                        ecDebugDialog.setText(dump.toString());
                        ecDebugDialog.show();
                    }
                }
            }
        });
        vShareIflytekLog.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The loading indicator stays up until the zip callback. Zipping runs through
                // runOnSubThread, and the callback is moved to the main thread before it touches
                // the UI.
                MirrorLoadingUtils.show(getContext());
                CBThreadPoolExecutor.runOnSubThread(() -> FileStorageManager.zipDir(IFlytekUnZipUtil.getActiveDir(), "Active.zip",
                        new FileStorageManager.ZipRunnable<File>() {
                            @Override
                            public void run(File file) {
                                CBThreadPoolExecutor.runOnMainThread(() -> {
                                    MirrorLoadingUtils.dismiss();
                                    // shareFile checks isAdded, which matters here because the
                                    // fragment may have left by the time the zip is done.
                                    DebugFragment.this.shareFile(file);
                                });
                            }
                        }));
            }
        });

        btMvwSettingPage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ActivityBridge.getImpl().addFragment(new ThresholdWordAdjustFragment());
            }
        });


        // group owner intent
        boolean changeGroupOwnerIntent = DebugManager.get().enableChangeGroupOwnerIntent();
        // Visibility follows the stored enable flag at start and the box afterwards. setChecked
        // runs before the listener is set, so the restored state does not fire it.
        vGroupOwnerIntentContainer.setVisibility(changeGroupOwnerIntent ? View.VISIBLE : View.GONE);
        vGroupOwnerIntentChecked.setChecked(changeGroupOwnerIntent);
        vGroupOwnerIntentChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vGroupOwnerIntentContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                DebugManager.get().setChangeGroupOwnerIntentEnabled(isChecked);
            }
        });
        vGroupOwnerIntent.setText(String.format("%s", DebugManager.get().getGroupOwnerIntent()));
        // The value is read from DebugManager on each tap rather than from the label. Add stops at
        // 15: a stored 14 becomes 15, and 15 or more is left unchanged.
        vGroupOwnerIntentAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int intent = DebugManager.get().getGroupOwnerIntent();
                if (intent >= 15) {
                    return;
                }
                int newIntent = intent + 1;
                DebugManager.get().setOwnerIntent(newIntent);
                vGroupOwnerIntent.setText(String.format("%s", newIntent));
            }
        });
        // Reduce stops at -1: a stored 0 becomes -1, and -1 or lower is left unchanged, so a value
        // that starts in range stays within -1 to 15.
        vGroupOwnerIntentReduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int intent = DebugManager.get().getGroupOwnerIntent();
                if (intent <= -1) {
                    return;
                }
                int newIntent = intent - 1;
                DebugManager.get().setOwnerIntent(newIntent);
                vGroupOwnerIntent.setText(String.format("%s", newIntent));
            }
        });

        // mvw word intent
        boolean changeMvwWordIntent = DebugManager.get().enableChangeMvwWordIntent();
        // Same pattern as the group owner intent: the stored flag sets the container first, then
        // the box drives it.
        vMvwWordIntentContainer.setVisibility(changeMvwWordIntent ? View.VISIBLE : View.GONE);
        vMvwWordIntentChecked.setChecked(changeMvwWordIntent);
        vMvwWordIntentChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vMvwWordIntentContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                DebugManager.get().setChangeMvwWordIntentEnabled(isChecked);
            }
        });
        vMvwWordIntent.setText(String.format("%s", DebugManager.get().getMvwWordIntent()));
        // Steps up by 50 toward 1500: 1450 becomes 1500, and values of 1500 or more are not
        // raised.
        vMvwWordIntentAdd.setOnClickListener(view -> {
            final int intent = DebugManager.get().getMvwWordIntent();
            if (intent >= 1500) {
                return;
            }
            int newIntent = intent + 50;
            DebugManager.get().setMvwWordIntent(newIntent);
            vMvwWordIntent.setText(String.format("%s", newIntent));
        });
        // Steps down by 50 toward 500: 550 becomes 500, and values of 500 or less are not lowered.
        vMvwWordIntentReduce.setOnClickListener(view -> {
            final int intent = DebugManager.get().getMvwWordIntent();
            if (intent <= 500) {
                return;
            }
            int newIntent = intent - 50;
            DebugManager.get().setMvwWordIntent(newIntent);
            vMvwWordIntent.setText(String.format("%s", newIntent));
        });
        vSelectEnvironment.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showSingleChoiceItemsDialog();
            }
        });

    }


    /**
     * Only updates the label; the caller has already changed the speed in Constant.
     */
    private void updateEmulatorSpeed(int emulatorSpeed) {
        String str = "模拟导航速度：" + String.valueOf(emulatorSpeed);
        tvCurrentSpeed.setText(str);
    }

    /**
     * Shares one file with an ACTION_SEND intent. It returns early when the fragment is not added,
     * because startActivity throws on a fragment without a host; this covers the log dialog and
     * zip callbacks that arrive late. On Android N and later a file URI passed to another app
     * throws, so the URI comes from FileProvider with the package name plus .fileprovider as
     * authority, and the read grant lets the receiver open it. The type is text/plain for every
     * file, zip archives included. Any exception, such as a file outside the provider's paths, is
     * logged and nothing is shared.
     */
    private void shareFile(File file) {
        if (!isAdded()) {
            L.e("DebugFragment", "share error, not attached to Activity");
            return;
        }
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mActivity.getApplicationContext(), mActivity.getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        } catch (Exception e) {
            L.e(getSelfTag(), "shareFile()  e == " + e);
        }
    }


    /**
     * Recolors the listed views with the theme's main text color; views not named here keep their
     * layout color.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vAppInfo.setTextColor(theme.color(R.color.C_Text_Main));
        vDeviceIdTitle.setTextColor(theme.color(R.color.C_Text_Main));
        vDeviceId.setTextColor(theme.color(R.color.C_Text_Main));
        vCopyDeviceId.setTextColor(theme.color(R.color.C_Text_Main));
        vAppLog.setTextColor(theme.color(R.color.C_Text_Main));
        vShareLog.setTextColor(theme.color(R.color.C_Text_Main));
        vWritePXSJLog.setTextColor(theme.color(R.color.C_Text_Main));
        vWritePXSJInstallLog.setTextColor(theme.color(R.color.C_Text_Main));
        vWritePXSJUnInstallLog.setTextColor(theme.color(R.color.C_Text_Main));
        vWritePXSJStartLog.setTextColor(theme.color(R.color.C_Text_Main));
        vViewPanicLog.setTextColor(theme.color(R.color.C_Text_Main));
        vWriteAoaLog.setTextColor(theme.color(R.color.C_Text_Main));
        vEnvironment.setTextColor(theme.color(R.color.C_Text_Main));
        vDebugTouchCoord.setTextColor(theme.color(R.color.C_Text_Main));
        vWriteVoice2File.setTextColor(theme.color(R.color.C_Text_Main));
        vEmulateNavigation.setTextColor(theme.color(R.color.C_Text_Main));
        vEnableMVW.setTextColor(theme.color(R.color.C_Text_Main));
        vPermissionChecked.setTextColor(theme.color(R.color.C_Text_Main));
        vSoundMixCheck.setTextColor(theme.color(R.color.C_Text_Main));
        vCbAudioFocusLog.setTextColor(theme.color(R.color.C_Text_Main));
        vBlueToothCheck.setTextColor(theme.color(R.color.C_Text_Main));
        vShowEncodeFps.setTextColor(theme.color(R.color.C_Text_Main));
        vBleLog.setTextColor(theme.color(R.color.C_Text_Main));
        btn_dump_sys.setTextColor(theme.color(R.color.C_Text_Main));
        vLocalRomBtn.setTextColor(theme.color(R.color.C_Text_Main));
        vLocalRomInfo.setTextColor(theme.color(R.color.C_Text_Main));
        vWriteIMLog.setTextColor(theme.color(R.color.C_Text_Main));
        vEnableTestDelay.setTextColor(theme.color(R.color.C_Text_Main));
        vEnableSaveH264ToFile.setTextColor(theme.color(R.color.C_Text_Main));
        vWritrMDNSLog.setTextColor(theme.color(R.color.C_Text_Main));
        vShareIflytekLog.setTextColor(theme.color(R.color.C_Text_Main));
        vGroupOwnerIntentChecked.setTextColor(theme.color(R.color.C_Text_Main));
        vGroupOwnerIntent.setTextColor(theme.color(R.color.C_Text_Main));
    }

    /**
     * Lists every EnvironmentType by its description and preselects the current one, falling back
     * to position 0 when none matches. The item click listener is null, so a tap only moves the
     * check mark. Only the positive button stores a choice: it reads the checked position from the
     * dialog's list view and indexes the same values array the labels came from, so each label and
     * its stored type stay aligned.
     */
    private void showSingleChoiceItemsDialog() {
        final EnvironmentType environmentType = DebugManager.get().getEnvironmentType();
        final EnvironmentType[] values = EnvironmentType.values();
        String[] types = new String[values.length];
        int length = values.length;
        int defaultPosition = 0;
        for (int i = 0; i < length; i++) {
            final EnvironmentType value = values[i];
            types[i] = value.description();
            if (value == environmentType) {
                defaultPosition = i;
            }
        }

        AlertDialog permissionsDialog = new AlertDialog.Builder(mActivity)
                .setTitle("切换环境（重启后生效）")
                .setSingleChoiceItems(types, defaultPosition, null)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        DebugManager.get().setEnvironmentType(values[position]);
                    }
                }).create();
        permissionsDialog.show();
    }

    @Override
    public String getSelfTag() {
        return "DebugFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
