/*
 * Base activity that hosts a back stack of BaseFragment screens. It shows loading dialogs for
 * Wi-Fi Direct, BLE auto-connect and mirroring, and passes setting and HUD-state changes on to
 * registered listeners. onCreate registers the activity with ActivityBridge and installs its Wi-Fi
 * Direct callback in the WifiDirectConnectHelper singleton. onDestroy hands that callback to the
 * next BaseActivity on the activity stack, or clears it when there is none. addFragment uses each
 * fragment's getSelfTag as the transaction tag and back-stack name, so getTopFragment and
 * popFragmentTo can find entries by name. Most other public methods are empty or default hooks for
 * subclasses.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.CrashReport;
import net.fennora.sytaren.ble.listener.OnWrcKeyListener;
import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.inter.BaseHomeListener;
import net.fennora.sytaren.common.base.inter.BaseNaviListener;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingDialog;
import net.fennora.sytaren.common.dialog.OnDismissListener;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.inter.IHudStateChangedListener;
import net.fennora.sytaren.common.inter.ISettingChangeListener;
import net.fennora.sytaren.common.inter.ProActionListener;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.BleConnectHelper;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.DangerousPermissionView;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends BaseProjectableActivity implements OnWrcKeyListener, BaseHomeListener, BaseNaviListener {

    private static final String TAG = "BaseActivity";
    /**
     * Set by OnOldEasyConnect and read through isOldECConnected; nothing else in this class
     * changes it.
     */
    private boolean oldECConnected;

    /**
     * Listeners grouped by setting key; setOnSettingChangeListener keeps each list free of
     * duplicates, and onSettingChange calls them in registration order.
     */
    private HashMap<String, List<ISettingChangeListener>> settingChangeListeners = new HashMap<>();
    /**
     * Notified in insertion order by dispatchHudStateChanged; addHudStateChangedListener skips
     * entries already present, and nothing in this class removes entries.
     */
    private ArrayList<IHudStateChangedListener> hudStateChangedListeners = new ArrayList<>();

    protected boolean isStop; //app是否在后台
    /**
     * Wi-Fi Direct connect dialog, created by showConnectingDialog and dismissed and nulled by
     * dismissConnectDialogAndShowToast, both on the main thread.
     */
    private MirrorLoadingDialog connectLoadingDialog;
    /**
     * Mirroring wait dialog; showMirrorLoadingDialog reuses it while it is non-null, and
     * dismissMirrorLoadingDialog nulls it.
     */
    private MirrorLoadingDialog mirrorLoadingDialog;

    /**
     * Manages a single BLE loading dialog: startBleConnect shows it, stopBleConnect dismisses it,
     * and the dismiss listener clears the reference so the next start creates a fresh dialog.
     */
    protected BleConnectHelper.BleAutoConnectStateListener bleAutoConnectCallBack = new BleConnectHelper.BleAutoConnectStateListener() {
        private MirrorLoadingDialog bleLoadingDialog;

        @Override
        public void startBleConnect() {
            // Closes any dialogs from DialogFactory first, so the BLE loading dialog is the only
            // one showing.
            DialogFactory.dismissAll(getBaseContext());
            // A non-null reference means a BLE dialog is still up, because the dismiss listener
            // nulls it; a repeated start therefore only logs.
            if (bleLoadingDialog == null) {
                L.d(TAG, "ble loading startListen ");
                bleLoadingDialog = DialogFactory.createDialog(getBaseContext(), MirrorLoadingDialog.class);
                // createDialog may return null; then nothing is shown, and the next start tries
                // again.
                if (bleLoadingDialog != null) {
                    bleLoadingDialog.setCanceledOnTouchOutside(false);
                    bleLoadingDialog.setOnDismissListener((dismissType) -> {
                        bleLoadingDialog = null;
                    });
                    bleLoadingDialog.show();
                }
            } else {
                L.d(TAG, "already listen");
            }
        }

        @Override
        public void stopBleConnect() {
            // Only dismisses here; the reference is cleared by the dismiss listener set in
            // startBleConnect.
            if (bleLoadingDialog != null && bleLoadingDialog.isShowing()) {
                bleLoadingDialog.dismiss();
            }
        }
    };

    /**
     * Callback installed into WifiDirectConnectHelper that turns connection progress into dialog
     * and toast updates; most dialog changes are posted through
     * CBThreadPoolExecutor.runOnMainThread.
     */
    private final WifiDirectCallBack wifiDirectCallBack = new WifiDirectCallBack() {

        // Dismisses and nulls connectLoadingDialog on the main thread. A resId of -1 means no
        // toast, and a toast appears only if the dialog existed, so a failure reported after the
        // dialog already closed stays silent.
        private void dismissConnectDialogAndShowToast(int resId) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (connectLoadingDialog != null) {
                    connectLoadingDialog.dismiss();
                    connectLoadingDialog = null;
                    if (resId != -1) {
                        CToast.show(resId);
                    }
                }
            });
        }

        @Override
        public void connectFailed(String cause) {
            // Both branches close the connect dialog and use the same message. The second branch
            // shows the message only when a connect dialog existed, and shows it immediately
            // rather than posting it.
            if (Config.isMotoOrEasyRide()) {
                dismissConnectDialogAndShowToast(R.string.wifi_direct_cannot_connect_no_name);
            } else {
                if (connectLoadingDialog != null) {
                    dismissConnectDialogAndShowToast(-1);
                    CToast.show(getString(R.string.wifi_direct_cannot_connect_no_name));
                }
            }
        }

        @Override
        public void onWifiDirectChange(boolean enable) {
            // Forwards to the activity's overridable hook, so subclasses get Wi-Fi Direct state
            // changes without implementing this callback.
            BaseActivity.this.onWifiDirectChange(enable);
        }

        @Override
        public void stopWifiDirectExecutor() {
            L.d(TAG, "stopBackgroundScanner");
        }

        @Override
        public void postEventBusDeviceChange() {
            // Posted as a plain String event, so subscribers must compare against this exact
            // value.
            EventBus.getDefault().post("wifi_direct_device_change");
        }

        @Override
        public void dismissConnectDialog() {
            dismissConnectDialogAndShowToast(-1);
        }

        @Override
        public void dismissMirrorLoadingDialog() {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                if (mirrorLoadingDialog != null) {
                    mirrorLoadingDialog.dismiss();
                    mirrorLoadingDialog = null;
                }
            });
        }

        @Override
        public void dismissSytarenDialog() {
            // Closes the shared SytarenDialogUtil dialog and the connect dialog, without a toast.
            SytarenDialogUtil.dismiss();
            dismissConnectDialogAndShowToast(-1);
        }

        @Override
        public void showConnectingDialog() {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                // A non-null but hidden dialog is replaced; only a visible one prevents creating
                // another.
                if (connectLoadingDialog == null || !connectLoadingDialog.isShowing()) {
                    connectLoadingDialog = DialogFactory.createDialog(getBaseContext(), MirrorLoadingDialog.class);
                    if (connectLoadingDialog != null) {
                        connectLoadingDialog.setCanceledOnTouchOutside(false);
                        connectLoadingDialog.setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss(int dismissType) {
                                L.d(TAG, "onDismiss() dismissType:" + dismissType);
                                // Only dismiss type 2 triggers cancellation: it drops the
                                // handler's delayed runnables, resets its auto-connect state,
                                // cancels the service connect, cancels the handler and sets
                                // quit-wait. Other types only log.
                                if (dismissType == 2) {
                                    WifiDirectHandler.getInstance(getBaseContext()).removeAllDelayRunnable();
                                    WifiDirectHandler.getInstance(getBaseContext()).resetAutoConnectState();
                                    WifiDirectService.cancelConnect(getBaseContext(), null);
                                    WifiDirectHandler.getInstance(getBaseContext()).cancel(true);
                                    WifiDirectHandler.getInstance(getBaseContext()).setQuitWait(true);
                                }
                            }
                        });
                        connectLoadingDialog.show();
                    }
                } else {
                    L.d(TAG, "connect dialog is showing");
                }
            });
        }

        @Override
        public void reconnectTimeoutRunnableRun(int type) {
            // Types 6 and 2 each close the connect dialog with their own message; any other type
            // does nothing.
            switch (type) {
                case 6:
                    dismissConnectDialogAndShowToast(R.string.wifi_direct_cannot_connect_no_name);
                    break;
                case 2:
                    dismissConnectDialogAndShowToast(R.string.wifi_cannot_connect);
                    break;
            }
        }

        @Override
        public void mMirrorTimeoutRunnableRun() {
            // Only a still-visible dialog counts as a timeout failure; if it is already gone, no
            // toast is shown.
            if (mirrorLoadingDialog != null && mirrorLoadingDialog.isShowing()) {
                dismissMirrorLoadingDialog();
                CToast.show(R.string.wait_mirroring_failed);
            } else {
                L.d(TAG, "mirroring dialog is already dismiss");
            }
        }

        @Override
        public void showMirrorLoadingDialog(String btEquipmentStr) {
            // Three early exits leave the dialog untouched: a device in the refuse list, no base
            // context, or the car PXC link still connecting.
            if (ClientVerify.isInRefuseWlanList(btEquipmentStr)) {
                L.e(TAG, "ClientVerify.isInRefuseWlanList(address)");
                return;
            }
            Context context = getBaseContext();
            if (context == null) {
                L.e(TAG, "context == nul");
                return;
            }
            PXCService pxcService = PXCService.getInstance(context);
            if (pxcService.getPXCForCar().isConnecting()) {
                L.e(TAG, "pxcForCar.isConnecting()");
                return;
            }

            if (mirrorLoadingDialog != null && mirrorLoadingDialog.isShowing()) {
                L.i(TAG, "mirroring dialog is showing");
            } else {
                // A dialog kept from an earlier call is reused and shown again, after its cancel
                // flags and content text are reset.
                if (mirrorLoadingDialog == null) {
                    mirrorLoadingDialog = DialogFactory.createPhoneDialog(MirrorLoadingDialog.class);
                }
                if (mirrorLoadingDialog != null) {
                    L.d(TAG, "showMirrorLoadingDialog");
                    mirrorLoadingDialog.setCancelable(false);
                    mirrorLoadingDialog.setCanceledOnTouchOutside(false);
                    mirrorLoadingDialog.setContent(context.getString(R.string.wait_for_mirroring));
                    mirrorLoadingDialog.show();
                }
            }
        }
    };

    /**
     * Returns true when the package manager resolves the name. A null or empty name, or any
     * exception from the lookup (for example an unknown package), yields false.
     */
    public static boolean checkPackage(Context context, String packagename) {
        if (TextUtils.isEmpty(packagename)) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packagename,
                    PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the bridge, subscribes this activity to the screen_always_light setting,
        // and points the singleton helper's callback at this activity so connection dialogs appear
        // here.
        ActivityBridge.getImpl().setFragmentActivity(this, getFragmentContainerId());
        setOnSettingChangeListener("screen_always_light", this);
        WifiDirectConnectHelper.getInstance(this).setCallBack(wifiDirectCallBack);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper holds a single callback. After this activity is destroyed, the callback
        // passes to whichever BaseActivity is now on top. If the top is not a BaseActivity, or
        // there is none, the callback, current activity and bridge are cleared instead.
        boolean isTopActivityBase = ActivityStackManager.getInstance().getTopActivity() instanceof BaseActivity;
        L.d(TAG, "isTopActivityBase = " + isTopActivityBase);
        if(!isTopActivityBase) {
            WifiDirectConnectHelper.getInstance(this).setCallBack(null);
            CheckFrontAppUtils.setCurrentActivity(null);
            ActivityBridge.getImpl().release();
        } else {
            BaseActivity topActivity = (BaseActivity) ActivityStackManager.getInstance().getTopActivity();
            WifiDirectConnectHelper.getInstance(this).setCallBack(topActivity.wifiDirectCallBack);
        }
    }

    public void OnOldEasyConnect(boolean isOldECConnected) {
        this.oldECConnected = isOldECConnected;
    }

    public MirrorBasePresentation getPresentation() {
        return null;
    }

    public final boolean isOldECConnected() {
        return oldECConnected;
    }

    public void closeCarPage(int pageType) {
    }

    public ProActionListener getProActionListener() {
        return null;
    }

    public void refreshConnectState() {
    }

    /**
     * addFragment adds into this container id, so a subclass that uses addFragment overrides the
     * default 0.
     */
    protected int getContainerId() {
        return 0;
    }

    public void dismissOperateOnPhone(boolean b) {
    }

    public boolean isLHUReversing() {
        return false;
    }

    public void stopVRFromPXC(boolean start) {
    }

    public double[] getLocation() {
        return null;
    }

    /**
     * Passed to ActivityBridge in onCreate; separate from getContainerId, which addFragment uses
     * for its transactions.
     */
    public int getFragmentContainerId() {
        return 0;
    }

    @Override
    public Resources getResources() {
        // Resets fontScale to 1.0 on each call, so the system font size setting does not scale
        // text; the configuration is updated only when it differs.
        Resources resources = super.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null && configuration.fontScale != 1.0f) {
                configuration.fontScale = 1.0f;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
        return resources;
    }

    public void _onResume() {
        L.d(TAG, "_onResume()");
    }

    public void onReceiveClientInfo(ECP_C2P_CLIENT_INFO info) {
    }

    public void onWifiDirectChange(boolean enable) {
    }

    public void onReceiveClientInfoEnd() {
    }

    public void onProjectionDataStartTransfer() {
    }

    public void onStatementPageFinish() {

    }

    public void onProjectionStatusChanged(boolean projectionConnected) {
    }

    public void onProjectionTypeChanged(ProjectionType projectionType) {

    }

    public void addFragment(BaseFragment fragment) {
        addFragment(fragment, null);
    }

    public void shortCutStartFragment(int position) {
    }

    public void shortCutStartSpecialFragment(int position) {}

    @Override
    public void back2Home() {
    }

    public void showDangerPermission(DangerousPermissionView alwaysPermView, int position) {
    }

    protected void dispatchHudStateChanged(IDevice device, boolean opened) {
        // Calls every registered listener in registration order with the same device and state.
        for (IHudStateChangedListener listener : hudStateChangedListeners) {
            listener.onHudStateChanged(device, opened);
        }
    }

    public void onHudConnected(IDevice device) {
    }

    public void onHudDisconnected(IDevice device, int reason) {
    }

    @Override
    public void onNaviSettingChanged(PathStrategy type, boolean guide, boolean broadcast) {}

    @Override
    public boolean onLeftDownKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onLeftUpKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onRightDownKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onRightUpKey(int keyCode) {
        return false;
    }

    @Override
    public int onCenterKey(int keyCode) {
        return 0;
    }

    @Override
    public boolean onMiniLeftKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onMiniRightKey(int keyCode) {
        return false;
    }

    @Override
    public int onMiniCenterKey(int keyCode) {
        return 0;
    }

    @Override
    public void onNavigationMapFragmentCreate() {

    }

    public final synchronized void addFragment(BaseFragment fragment, Bundle args) {
        try {
            // Adding a fragment of the same class as the current top is ignored, except for the QR
            // fragment class named here, which may stack on itself.
            if (getTopFragment() != null && fragment != null && TextUtils.equals(getTopFragment().getClass().getName(), fragment.getClass().getName())) {
                if (!TextUtils.equals(getTopFragment().getClass().getName(), "net.fennora.sytaren.qr.HWQrFragment")) {
                    L.d(TAG, "getTopFragment().getClass().getName() == " + getTopFragment().getClass().getName());
                    return;
                }
            }
            // An already added fragment is brought back by popping the entries above it, instead
            // of being added twice.
            if (fragment.isAdded()) {
                popFragmentTo(fragment);
            } else {
                Fragment fragment1 = null;
                final FragmentManager manager = getSupportFragmentManager();
                // Remembers the current top fragment, looked up by its back-stack name, so it can
                // receive _onPause after the new fragment is committed.
                final int size = manager.getBackStackEntryCount();
                if (size > 0) {
                    final String tag = manager.getBackStackEntryAt(size - 1).getName();
                    fragment1 = manager.findFragmentByTag(tag);
                }
                // Arguments merge into any existing bundle, and keys from args overwrite keys with
                // the same name, rather than replacing the bundle.
                if (args != null) {
                    Bundle data = fragment.getArguments();
                    if (data == null) {
                        fragment.setArguments(args);
                    } else {
                        data.putAll(args);
                    }
                }
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The self tag serves as both fragment tag and back-stack name; getTopFragment and
                // popFragmentTo rely on this to map entries back to fragments.
                transaction.add(getContainerId(), fragment, fragment.getSelfTag());
                transaction.addToBackStack(fragment.getSelfTag());
                // commitAllowingStateLoss lets the add go through even after instance state has
                // been saved; the commit is scheduled rather than run at once.
                transaction.commitAllowingStateLoss();
                if (fragment1 instanceof BaseFragment) {
                    ((BaseFragment) fragment1)._onPause();
                }
            }
        }catch (Throwable e){
            // Any failure, including a null fragment argument, is logged and swallowed, so the
            // caller gets no signal.
            L.e(TAG,e.getMessage());
        }
    }

    public boolean isStop() {
        return isStop;
    }


    public void popFragmentTo(BaseFragment fragment) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            int size = fm.getBackStackEntryCount();
            if (size != 0) {
                // Walks down from the top, popping each entry whose name differs from the
                // fragment's self tag until a match is found. Index 0 is never checked or popped:
                // with 3 entries and the target at 0, entries 2 and 1 are popped.
                for (int i = size - 1; i > 0; i--) {
                    String name = fm.getBackStackEntryAt(i).getName();
                    if (fragment.getSelfTag().equals(name)) {
                        return;
                    } else {
                        fm.popBackStackImmediate();
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    public BaseFragment getTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            return null;
        }
        // Returns null for an empty back stack or when no fragment carries the tag; the cast
        // assumes the entry's fragment is a BaseFragment.
        return (BaseFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1)
                .getName());
    }

    public void setOnSettingChangeListener(String key, ISettingChangeListener listener) {
        // A null listener is ignored. A new key, or a key mapped to null, gets a fresh one-element
        // list, while an existing list gains the listener only if it is not already present.
        if (listener == null) {
            return;
        }
        List<ISettingChangeListener> listeners = null;
        if (settingChangeListeners.containsKey(key)) {
            listeners = settingChangeListeners.get(key);
            if (listeners != null) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        if (listeners == null) {
            listeners = new ArrayList<>();
            listeners.add(listener);
            settingChangeListeners.put(key, listeners);
        }
    }

    public void onSettingChange(String key, int value) {
        if (settingChangeListeners.containsKey(key)) {
            List<ISettingChangeListener> listeners = settingChangeListeners.get(key);
            if (listeners != null) {
                // Each listener is isolated: a throw is logged and reported through CrashReport,
                // and the remaining listeners still run.
                for (ISettingChangeListener listener : listeners) {
                    try {
                        listener.onSettingChangeListener(key, value);
                    } catch (Throwable e) {
                        L.e(TAG, e);
                        CrashReport.postCatchedException(e);
                    }
                }
            }
        }
    }

    public void addHudStateChangedListener(IHudStateChangedListener listener) {
        // Duplicates are ignored, so a listener registered twice is notified once per dispatch.
        if (hudStateChangedListeners.contains(listener)) {
            return;
        }
        hudStateChangedListeners.add(listener);
    }
}
