/*
 * Debug settings screen: on creation it inflates the layout, binds every item view, fills most of
 * them from DebugManager (the mix log from SoundMixTrack), then attaches listeners that write each
 * change back. Sub-pages such as the panic log, sound mix and wake-word threshold screens are
 * pushed as fragments into one container with a back stack, and the environment is picked from a
 * single-choice dialog. The screen is not started directly: startSelfByBroadcast sends a
 * package-scoped broadcast that EcDebugReceiver turns into an activity start.
 */
package net.fennora.sytaren.system;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.Constant;
import net.fennora.sytaren.common.SoundMixTrack;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.debug.EnvironmentType;
import net.fennora.sytaren.common.inter.OnQrScanExecuteListener;
import net.fennora.sytaren.system.view.debug.DebugAppLogItem;
import net.fennora.sytaren.system.view.debug.DebugCheckedItem;
import net.fennora.sytaren.system.view.debug.DebugDeviceInfoItem;
import net.fennora.sytaren.system.view.debug.DebugEmulateNavigationItem;
import net.fennora.sytaren.system.view.debug.DebugEnvironmentItem;
import net.fennora.sytaren.system.view.debug.DebugMVWWordItem;
import net.fennora.sytaren.system.view.debug.DebugP2PItem;
import net.fennora.sytaren.system.view.debug.DebugVMItem;
import net.fennora.sytaren.system.view.fragment.PanicLogFragment;
import net.fennora.sytaren.system.view.fragment.SoundMixFragment;
import net.fennora.sytaren.system.view.fragment.ThresholdWordAdjustFragment;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SettingsCompat;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Holds one view field per debug row; all are assigned in initView before any listener is
 * attached, so the listeners can reference any row, for example the device info action revealing
 * other rows.
 */
public class EcDebugActivity extends FragmentActivity {
    private static final String TAG = "DebugActivity";

    /**
     * Item views resolved from activity_ec_debug; each is non-null only after initView has run.
     */
    private ImageView ivBack;
    private DebugAppLogItem appLogItem;
    private DebugDeviceInfoItem deviceInfoItem;
    private DebugP2PItem p2PItem;
    private DebugMVWWordItem mvwWordItem;
    private DebugCheckedItem mixLogItem;
    private DebugEnvironmentItem environmentItem;
    private DebugCheckedItem aoaLogItem;
    private DebugVMItem pxsjItem;
    private DebugCheckedItem imLogItem;
    private DebugCheckedItem mdnsLogItem;
    private DebugCheckedItem bleLogItem;
    private DebugCheckedItem writeVoiceFileItem;
    private DebugEmulateNavigationItem emulateNavigationItem;
    private DebugCheckedItem enableHudItem;
    private DebugCheckedItem enableMvwItem;
    private DebugCheckedItem bluetoothPairItem;
    private DebugCheckedItem showEncodeFpsItem;
    private DebugCheckedItem permissionCheckedItem;
    private DebugCheckedItem splitMirrorItem;
    private DebugCheckedItem disableCarDesktopItem;
    private DebugCheckedItem enableTestDelayItem;
    private DebugCheckedItem enableSaveH264ToFileItem;
    private DebugCheckedItem enableDebugTouchCoordItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because findViewById searches only the current
        // content view and would otherwise return null for every item.
        setContentView(R.layout.activity_ec_debug);

        // Order matters: initView assigns the fields that initListener dereferences.
        initView();
        initListener();
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        appLogItem = findViewById(R.id.item_app_log);
        deviceInfoItem = findViewById(R.id.item_device_info);
        p2PItem = findViewById(R.id.item_p2p_change_group_owner);
        mvwWordItem = findViewById(R.id.item_mvw_word);
        mixLogItem = findViewById(R.id.item_mix_log);
        environmentItem = findViewById(R.id.item_environment);
        aoaLogItem = findViewById(R.id.item_aoa_log);
        pxsjItem = findViewById(R.id.item_pxsj_info);
        imLogItem = findViewById(R.id.item_im_log);
        mdnsLogItem = findViewById(R.id.item_mdns_log);
        bleLogItem = findViewById(R.id.item_ble_log);
        writeVoiceFileItem = findViewById(R.id.item_write_voice_file);
        emulateNavigationItem = findViewById(R.id.item_emulate_navigation);
        enableHudItem = findViewById(R.id.item_enable_hud);
        enableMvwItem = findViewById(R.id.item_enable_mvw);
        bluetoothPairItem = findViewById(R.id.item_bluetooth_pair);
        showEncodeFpsItem = findViewById(R.id.item_show_encode_fps);
        permissionCheckedItem = findViewById(R.id.item_permission_checked);
        splitMirrorItem = findViewById(R.id.item_split_mirror);
        disableCarDesktopItem = findViewById(R.id.item_disable_car_desktop);
        enableTestDelayItem = findViewById(R.id.item_enable_test_delay);
        enableSaveH264ToFileItem = findViewById(R.id.item_enable_save_h264_to_file);
        enableDebugTouchCoordItem = findViewById(R.id.item_enable_debug_touch_coord);

        appLogItem.setChecked(DebugManager.get().isWriteLog());
        // The same local flag is reused, first for the P2P group-owner intent and then for the
        // wake-word threshold toggle.
        boolean enable = DebugManager.get().enableChangeGroupOwnerIntent();
        int ownerIntent = DebugManager.get().getGroupOwnerIntent();
        p2PItem.setEnableChangeGroupOwnerIntent(enable, ownerIntent);
        enable = DebugManager.get().enableChangeMvwWordIntent();
        int mvwWordIntent = DebugManager.get().getMvwWordIntent();
        mvwWordItem.setEnableChangeMvwWord(enable, mvwWordIntent);
        mixLogItem.setChecked(SoundMixTrack.getInstance().isEnableLog());
        mixLogItem.setItemDescription("开启混音日志（重启失效）","");
        environmentItem.setItemDescription("环境切换（重启后生效）","");
        aoaLogItem.setChecked(DebugManager.get().isWriteAoaLog());
        aoaLogItem.setItemDescription("AOA日志（重启后生效）","");
        pxsjItem.setChecked(DebugManager.get().isWritePxsjLog());
        pxsjItem.setLocalRomInfo(DebugManager.get().getVmLocalRomPath());
        imLogItem.setChecked(DebugManager.get().isWriteIMLog());
        imLogItem.setItemDescription("开启对讲日志","");
        mdnsLogItem.setChecked(DebugManager.get().isEnableMdnsLog());
        mdnsLogItem.setItemDescription("开启MDNS日志(重启后生效)","");
        bleLogItem.setChecked(DebugManager.get().isWriteBleLog());
        bleLogItem.setItemDescription("开启蓝牙日志","");
        writeVoiceFileItem.setChecked(DebugManager.get().isWriteVoice2File());
        writeVoiceFileItem.setItemDescription("录音数据写入文件","");
        // The speed shown is the shared static Constant.EMULATOR_NAVIGATION_SPEED, which
        // updateEmulatorSpeed below changes in place.
        emulateNavigationItem.setEmulateNavigation(DebugManager.get().isEmulateNavigation(),Constant.EMULATOR_NAVIGATION_SPEED);
        enableHudItem.setChecked(DebugManager.get().isShowHudIcon());
        enableHudItem.setItemDescription("显示HUD信息(重启失效)","");
        enableMvwItem.setChecked(DebugManager.get().isEnableMVW());
        enableMvwItem.setItemDescription("开启语音唤醒(重启失效)","");
        bluetoothPairItem.setChecked(DebugManager.get().isCloseBlueToothPair());
        bluetoothPairItem.setItemDescription("关闭蓝牙连接提示","");
        showEncodeFpsItem.setChecked(DebugManager.get().showEncodeFps());
        showEncodeFpsItem.setItemDescription("显示手机端编码帧率（下次互联生效）","");
        // Unlike the other rows, this one gets no initial checked state from storage here.
        permissionCheckedItem.setItemDescription("关闭首次互联权限检查","");
        splitMirrorItem.setChecked(DebugManager.get().isSplitMirrorEnabled());
        splitMirrorItem.setItemDescription("开启叠加镜像","");
        disableCarDesktopItem.setChecked(DebugManager.get().disableCarDesktop());
        disableCarDesktopItem.setItemDescription("禁用车载桌面","");
        enableTestDelayItem.setChecked(DebugManager.get().isEnableTestDelay());
        enableTestDelayItem.setItemDescription("开启视频流时间戳","");
        enableSaveH264ToFileItem.setChecked(DebugManager.get().isEnableSaveH264ToFile());
        enableSaveH264ToFileItem.setItemDescription("保存视频流(H264)到文件","");
        enableDebugTouchCoordItem.setChecked(DebugManager.get().isDebugTouchCoord());
        enableDebugTouchCoordItem.setItemDescription("反控坐标调试","");
        initListener();
    }

    private void initListener() {
        ivBack.setOnClickListener(v -> finish());
        appLogItem.setOnActionListener(new DebugAppLogItem.OnActionListener() {
            @Override
            public void onChecked(boolean checked) {
                DebugManager.get().setWriteLog(checked);
            }

            @Override
            public void shareLog(File shareLogFile) {
                shareFile(shareLogFile);
            }

            @Override
            public void openPanicLog() {
                addFragment(new PanicLogFragment());
            }
        });

        // Reveals three rows whose starting visibility comes from the layout, not from this code.
        deviceInfoItem.setActionListener(() -> {
            enableSaveH264ToFileItem.setVisibility(View.VISIBLE);
            mvwWordItem.setVisibility(View.VISIBLE);
            environmentItem.setVisibility(View.VISIBLE);
        });

        p2PItem.setOnActionListener(new DebugP2PItem.OnActionListener() {
            @Override
            public void enableChangeGroupOwnerIntent(boolean enable) {
                DebugManager.get().setChangeGroupOwnerIntentEnabled(enable);
            }

            @Override
            public void updateOwnerIntent(int ownerIntent) {
                DebugManager.get().setOwnerIntent(ownerIntent);
            }
        });

        mvwWordItem.setOnActionListener(new DebugMVWWordItem.OnActionListener() {
            @Override
            public void enableChangeMVWWordIntent(boolean enable) {
                DebugManager.get().setChangeMvwWordIntentEnabled(enable);
            }

            @Override
            public void updateMVWWordIntent(int mvwWordThreshold) {
                DebugManager.get().setMvwWordIntent(mvwWordThreshold);
            }

            @Override
            public void toSettingDetail() {
                addFragment(new ThresholdWordAdjustFragment());
            }
        });

        mixLogItem.setOnActionListener(new DebugCheckedItem.OnActionListener() {
            @Override
            public void onClick() {
                addFragment(new SoundMixFragment());
            }

            @Override
            public void onChecked(boolean enable) {
                SoundMixTrack.getInstance().enableLog(enable);
            }
        });


        // The environment row opens a dialog rather than toggling; the chosen value takes effect
        // only after a restart.
        environmentItem.setOnActionListener(this::showSingleChoiceItemsDialog);


        aoaLogItem.setOnActionListener(enable -> DebugManager.get().setWriteAoaLog(enable));

        pxsjItem.setOnActionListener(new DebugVMItem.OnActionListener() {
            @Override
            public void onChecked(boolean enable) {
                DebugManager.get().setWritePxsjLog(enable);
            }

            @Override
            public void OnActionOpenVM() {
                try {
                    Intent intent = new Intent();
                    // Implicit action start; if nothing resolves it, the exception is caught and
                    // only logged.
                    intent.setAction("net.fennora.sytaren.debug.page.vm");
                    startActivity(intent);
                } catch (Exception e) {
                    L.e(TAG, e.toString());
                }
            }

            @Override
            public void OnActionOpenQR() {
                // The scan result is shown as a toast and stored as the VM local ROM path; since
                // this activity finishes right after launching the scanner, the callback touches
                // only DebugManager and the toast, never this screen's views.
                ActivityBridge.getImpl().toQrFragment(TAG, new OnQrScanExecuteListener() {
                    @Override
                    public void onScanCallBack(String result) {
                        MToast.show(result);
                        DebugManager.get().setVmLocalRomPath(result);
                    }
                });
                finish();
            }
        });

        imLogItem.setOnActionListener(enable ->  DebugManager.get().setWriteIMLog(enable));
        mdnsLogItem.setOnActionListener(enable ->  DebugManager.get().setWriteMDNSLog(enable));
        bleLogItem.setOnActionListener(enable ->  DebugManager.get().setWriteBleLog(enable));
        writeVoiceFileItem.setOnActionListener(enable ->  DebugManager.get().setWriteVoice2File(enable));
        emulateNavigationItem.setListener(new DebugEmulateNavigationItem.OnActionListener() {
            @Override
            public void enableEmulator(boolean enable) {
                DebugManager.get().setEmulateNavigation(enable);
            }

            @Override
            public void updateEmulatorSpeed(int speed) {
                // Adds the delta to the shared static speed, e.g. 60 with an update of 10 becomes
                // 70; DebugManager is not involved.
                Constant.EMULATOR_NAVIGATION_SPEED+=speed;
            }
        });
        enableHudItem.setOnActionListener(enable ->  DebugManager.get().setShowHudIcon(enable));
        enableMvwItem.setOnActionListener(enable ->  DebugManager.get().setEnableMVW(enable));
        bluetoothPairItem.setOnActionListener(enable ->  DebugManager.get().setCloseBlueToothPair(enable));
        showEncodeFpsItem.setOnActionListener(enable -> {
            // Showing the encode FPS needs the overlay permission; without it the row is unchecked
            // again, nothing is stored, and the overlay permission request is launched instead.
            if (SettingsCompat.hasSystemAlertWindowPermission(this)) {
                DebugManager.get().setShowEncodeFps(enable);
            } else {
                showEncodeFpsItem.setChecked(false);
                SettingsCompat.requestOverLay(this);
            }
        });
        // Stored inverted: checking "turn off first-connect permission check" writes false under
        // this key, unchecking writes true.
        permissionCheckedItem.setOnActionListener(enable -> SpUtil.put(this, "first_permission_request_for_debug",!enable));

        splitMirrorItem.setOnActionListener(enable -> DebugManager.get().setSplitMirrorEnabled(enable));
        disableCarDesktopItem.setOnActionListener(enable -> DebugManager.get().setDisableCarDesktop(enable));

        enableTestDelayItem.setOnActionListener(enable -> DebugManager.get().setEnableTestDelay(enable));
        enableSaveH264ToFileItem.setOnActionListener(enable -> DebugManager.get().setEnableSaveH264ToFile(enable));
        enableDebugTouchCoordItem.setOnActionListener(enable -> DebugManager.get().setDebugTouchCoord(enable));
    }

    /**
     * Shares a log file through a chooser-less ACTION_SEND; any failure, such as no receiving app
     * or a file outside the provider's paths, is caught and logged.
     */
    private void shareFile(File shareLogFile) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider
                    .getUriForFile(getApplicationContext(), getApplicationContext().getPackageName()
                    + ".fileprovider", shareLogFile) : Uri.fromFile(shareLogFile));
            // Lets the receiving app read the content URI without holding its own permission for
            // it.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } catch (Exception e) {
            L.e(getSelfTag(), "shareFile()  e == " + e);
        }
    }

    /**
     * Opens the debug screen from anywhere without needing an activity context; EcDebugReceiver
     * must be registered for the broadcast to have any effect.
     */
    public static void startSelfByBroadcast() {
        // Prevents stacking a second copy when the debug screen is already on top.
        if (ActivityStackManager.getInstance().getTopActivity() instanceof EcDebugActivity) {
            L.e(TAG, "skip add when already in EcDebugActivity");
            return;
        }

        Context context = MainApplication.getInstance();
        Intent intent = new Intent();
        intent.setAction(EcDebugReceiver.DEBUG_PAGE_ACTION);
        // Restricting the broadcast to this package means only this app's receivers, such as the
        // not-exported EcDebugReceiver, get it.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public String getSelfTag() {
        return TAG;
    }

    /**
     * Convenience overload for fragments that need no extra arguments.
     */
    private void addFragment(BaseFragment childFragment) {
        addFragment(childFragment,null);
    }

    /**
     * Pushes a fragment onto the debug container: hides the keyboard, ignores a fragment already
     * added, looks up the current top fragment, merges any extra arguments, adds the new fragment
     * with its own tag as both fragment tag and back-stack name, then pauses the previous one; any
     * error is logged instead of thrown.
     */
    private void addFragment(BaseFragment childFragment, Bundle bundle) {
        KeyboardStatus.hideKeyboard(this);
        try {
            if (childFragment.isAdded()) return; // fragment is already added , cannot add again.

            androidx.fragment.app.Fragment preFragment = null;
            androidx.fragment.app.FragmentManager fm = this.getSupportFragmentManager();
            // The top entry is the last index, e.g. with 2 entries it is index 1; with 0 entries
            // there is no previous fragment to pause.
            int backEntryCount = fm.getBackStackEntryCount();
            if (backEntryCount > 0) {
                FragmentManager.BackStackEntry backStateEntry = fm.getBackStackEntryAt(backEntryCount - 1);
                // This lookup works because each back-stack entry is named with the same tag the
                // fragment was added under.
                preFragment = fm.findFragmentByTag(backStateEntry.getName());
            }


            if (bundle != null) {
                Bundle bundleData = childFragment.getArguments();
                if (bundleData == null) {
                    childFragment.setArguments(bundle);
                } else {
                    // Keys present in both bundles take the value from the new bundle.
                    bundleData.putAll(bundle);
                }
            }

            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            final String selfTag = childFragment.getSelfTag();
            transaction.add(R.id.fl_debug_container, childFragment, selfTag);
            transaction.addToBackStack(selfTag); // 保存到回退栈中
            // Allows committing after the state has been saved without an IllegalStateException,
            // at the cost that the transaction may be lost if the activity is restored.
            transaction.commitAllowingStateLoss();
            // Only BaseFragment instances get the _onPause hook; the previous fragment stays added
            // underneath the new one.
            if (preFragment instanceof BaseFragment) {
                ((BaseFragment) preFragment)._onPause();
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }


    /**
     * Builds the labels from EnvironmentType.values() in declaration order and preselects the
     * stored type; if no value matches the stored one, the first item is preselected.
     */
    private void showSingleChoiceItemsDialog() {
        EnvironmentType environmentType = DebugManager.get().getEnvironmentType();

        EnvironmentType[] values = EnvironmentType.values();

        String[] items = new String[values.length];
        int select = 0;
        for (int i = 0; i < values.length; i++) {
            EnvironmentType type = values[i];
            String description = type.description();
            items[i] = description;
            if (type == environmentType) {
                select = i;
            }
        }

        //监听下方button点击事件
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                // The choice listener is null, so the selection is read from the list view only
                // when OK is pressed; because labels were built in the same order as values, the
                // position indexes straight back into values, and with one item preselected it is
                // never unchecked.
                int checkedItemPosition = alertDialog.getListView().getCheckedItemPosition();
                DebugManager.get().setEnvironmentType(values[checkedItemPosition]);
            }
        };

        //设置对话框
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("切换环境（重启后生效）")
                .setSingleChoiceItems(items, select, null)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", listener)
                .create();
        // Cancel has no listener, so dismissing leaves the stored environment unchanged.
        dialog.show();
    }
}
