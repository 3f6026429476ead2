/*
 * Keeps one process-wide hub for the app's Bluetooth LE accessories. init chooses the accessory
 * kinds and builds the scan handler. Scan results arrive in scanCallback and are routed by kind,
 * and a tyre box is linked automatically when connectTPMS asked for one. The HUD and the remote
 * key each get a GattLink that connects, finds a notify and a write characteristic, and then feeds
 * HUD notifications to BleParser and remote bytes to onWrcKey. Callbacks from the scanner, the
 * GATT stack and the tyre presenter reach listeners through post, while the connect and disconnect
 * methods call listeners directly on the caller's thread.
 */
package net.fennora.sytaren.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.ble.listener.InterceptBluetoothStateListener;
import net.fennora.sytaren.ble.listener.OnHudConnectListener;
import net.fennora.sytaren.ble.listener.OnTPMSListener;
import net.fennora.sytaren.ble.listener.OnWrcConnectListener;
import net.fennora.sytaren.ble.listener.OnWrcKeyListener;
import net.fennora.sytaren.bluetooth.SupportType;
import net.fennora.sytaren.bluetooth.ble.DevicePresenter;
import net.fennora.sytaren.bluetooth.ble.scan.ScanHandler;
import net.fennora.sytaren.bluetooth.ble.tpms.TPMSPresenter;
import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.bluetooth.bean.IErrorEvent;
import net.fennora.sytaren.bluetooth.bean.ITPMSDevice;
import net.fennora.sytaren.bluetooth.bean.ITyre;
import net.fennora.sytaren.bluetooth.bean.IWrcDevice;
import net.fennora.sytaren.bluetooth.callback.IScanCallback;
import net.fennora.sytaren.bluetooth.callback.SafeCallback;
import net.fennora.sytaren.bluetooth.constant.Error;
import net.fennora.sytaren.bluetooth.utils.BleUtil;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.BleBridge;
import net.fennora.sytaren.utils.L;

/**
 * The app's hub of Bluetooth low-energy accessories: one scan for all of them, and the links to
 * the HUD (which also builds the car's network through BleParser), the steering-wheel remote key
 * and the tyre pressure box (TPMSPresenter). Events go to the registered listeners and to the
 * page on top when it listens for that accessory.
 */
public class BleDispatcher {
    private static final String TAG = "BleDispatcher";
    /**
     * The remote key sends one byte per key: left, right, centre, each pressed (+0) or released
     * (+0x10).
     */
    static final int KEY_LEFT = 0x01;
    static final int KEY_RIGHT = 0x02;
    static final int KEY_CENTER = 0x03;
    /**
     * A flag bit, not a key: onWrcKey tests it for a release and keeps the low four bits as the
     * key, so 0x12 is the right key released and 0x02 the right key pressed.
     */
    static final int KEY_UP = 0x10;

    /**
     * Declared volatile so the double-checked locking in get never hands out a partly built
     * object.
     */
    private static volatile BleDispatcher instance;

    /**
     * Kinds enabled by init. HUD scan results are forwarded only when HUD is in the set, and an
     * empty set stops onHomeActivityStart; destroy clears it.
     */
    private final Set<SupportType.Type> types = EnumSet.noneOf(SupportType.Type.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BleParser parser = new BleParser();
    /**
     * Copy-on-write lists, so a posted loop can run while pages add or remove themselves.
     */
    private final List<OnHudConnectListener> hudListeners = new CopyOnWriteArrayList<>();
    private final List<OnTPMSListener> tpmsListeners = new CopyOnWriteArrayList<>();
    private OnWrcConnectListener wrcListener;
    private InterceptBluetoothStateListener interceptListener;
    /**
     * Set by the first init and cleared by destroy; GattLink passes it to connectGatt.
     */
    private Context context;
    private DispatchCallback callback;
    private ScanHandler scanHandler;
    private TPMSPresenter tpmsPresenter;
    /**
     * Each link keeps its own GATT connection, so the HUD and the remote key can be linked at the
     * same time.
     */
    private final GattLink hudLink = new GattLink(SupportType.Type.HUD);
    private final GattLink wrcLink = new GattLink(SupportType.Type.WRC);
    /**
     * Set by connectTPMS and cleared by the first tyre box scan result that qualifies, so one
     * request links at most one box.
     */
    private boolean autoConnectTPMS = false;
    private boolean needPairing = false;
    private final Runnable stopScanRunnable = this::stopScan;

    private BleDispatcher() {
    }

    public static BleDispatcher get() {
        if (instance == null) {
            synchronized (BleDispatcher.class) {
                if (instance == null) {
                    instance = new BleDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Makes the accessories of these kinds usable; may be called again to add kinds.
     */
    public synchronized void init(Context ctx, SupportType.Type... supportTypes) {
        // Only the first call after creation or destroy sets up context, callback and scan
        // handler; later calls just add kinds. E.g. init(ctx, HUD) then init(ctx, TPMS) leaves
        // {HUD, TPMS} and builds the tyre presenter on the second call.
        if (context == null) {
            // The application context lives as long as the process, so the singleton does not hold
            // on to a caller's Activity; ctx itself is used when it gives none.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            callback = new DispatchCallback();
            scanHandler = new ScanHandler(scanCallback);
        }
        for (SupportType.Type type : supportTypes) {
            types.add(type);
        }
        // The presenter is built once, on whichever call first adds TPMS.
        if (types.contains(SupportType.Type.TPMS) && tpmsPresenter == null) {
            tpmsPresenter = new TPMSPresenter();
            tpmsPresenter.init(context, callback);
        }
        L.d(TAG, "init types " + types);
    }

    public boolean isInit() {
        // True from the first init until destroy drops the scan handler.
        return scanHandler != null;
    }

    // ---------------------------------------------------------------- scan

    public void startUIScan() {
        // Cancels any pending timeout first, so a plain call after a timed one scans with no time
        // limit.
        mainHandler.removeCallbacks(stopScanRunnable);
        if (scanHandler != null) {
            scanHandler.startUiScan();
        }
    }

    /**
     * Scans for timeout ms at most.
     */
    public void startUIScan(long timeout) {
        startUIScan();
        // Each call restarts the timer: startUIScan(60000) followed by startUIScan(10000) stops 10
        // s after the second call.
        mainHandler.postDelayed(stopScanRunnable, timeout);
    }

    public void stopScan() {
        // Also cancels the timeout, so a manual stop leaves no delayed stop that would end a later
        // scan.
        mainHandler.removeCallbacks(stopScanRunnable);
        if (scanHandler != null) {
            scanHandler.stopScan();
        }
    }

    public boolean isScanning() {
        return scanHandler != null && scanHandler.isScanning();
    }

    public void setInterceptBluetoothStateListener(InterceptBluetoothStateListener listener) {
        this.interceptListener = listener;
    }

    /**
     * Bluetooth was switched on or off.
     */
    public void onBluetoothStateChanged(boolean isOpen) {
        if (scanHandler != null) {
            scanHandler.onBluetoothChanged(isOpen);
        }
        if (interceptListener != null) {
            interceptListener.onBluetoothStateChanged(isOpen);
        }
    }

    private final IScanCallback scanCallback = new IScanCallback() {
        @Override
        public void onStartScan(int scanMode) {
            // Scanner callbacks may arrive off the main thread; post moves each one onto it.
            post(() -> {
                for (OnHudConnectListener l : hudListeners) l.onStartScan();
                OnWrcConnectListener wrc = wrcListener();
                if (wrc != null) wrc.onStartScan();
            });
        }

        @Override
        public void onScanDevice(IDevice device) {
            post(() -> dispatchScanDevice(device));
        }

        // Raw advertisement records are ignored; only parsed IDevice results are routed.
        @Override
        public void onScanDevice(BluetoothDevice device, byte[] scanRecord) {
        }

        @Override
        public void onStopScan() {
            post(() -> {
                for (OnHudConnectListener l : hudListeners) l.onStopScan();
                OnWrcConnectListener wrc = wrcListener();
                if (wrc != null) wrc.onStopScan();
            });
        }

        @Override
        public void onScanError(String msg) {
            post(() -> {
                for (OnHudConnectListener l : hudListeners) l.onScanError(msg);
                OnWrcConnectListener wrc = wrcListener();
                if (wrc != null) wrc.onScanError(msg);
            });
        }
    };

    private void dispatchScanDevice(IDevice device) {
        // Results without a kind are dropped. HUD results also need HUD in types, while remote-key
        // results go to wrcListener() whatever types holds.
        if (device == null || device.type == null) return;
        switch (device.type) {
            case HUD:
                if (types.contains(SupportType.Type.HUD)) {
                    for (OnHudConnectListener l : hudListeners) l.onScanDevice(device, false);
                }
                break;
            case WRC1S:
            case MINI:
                OnWrcConnectListener wrc = wrcListener();
                if (wrc != null) wrc.onScanDevice(new IWrcDevice(device), false);
                break;
            case TPMS:
                // A box is linked only when connectTPMS asked and no box is linked or connecting.
                // The flag is cleared and the scan stopped before connecting, so further results
                // cannot start a second link.
                if (tpmsPresenter != null && autoConnectTPMS && getTPMSConnectedDevice() == null
                        && tpmsPresenter.getConnectingDevice() == null) {
                    autoConnectTPMS = false;
                    stopScan();
                    tpmsPresenter.connectDevice(new ITPMSDevice(device));
                }
                break;
            default:
                break;
        }
    }

    private void post(Runnable runnable) {
        // On the main thread the runnable runs at once, keeping order with the caller; from any
        // other thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    // ---------------------------------------------------------------- HUD

    public void setHudConnectListener(OnHudConnectListener listener) {
        if (listener != null && !hudListeners.contains(listener)) {
            hudListeners.add(listener);
        }
    }

    public void removeHudConnectListener(OnHudConnectListener listener) {
        hudListeners.remove(listener);
    }

    public void connectHudDevice(IDevice device) {
        if (!BleUtil.isBluetoothEnabled()) {
            // Reported at once on the caller's thread, and no link is attempted.
            for (OnHudConnectListener l : hudListeners) l.onError(new IErrorEvent(Error.BLUETOOTH_DISABLE));
            return;
        }
        hudLink.connectDevice(device);
    }

    public void disconnectHudDevice(boolean byUser) {
        // Read before disconnect so listeners learn which device went away; they and BleBridge are
        // told only when a device was linked, with status 0.
        IDevice device = hudLink.getConnectedDevice();
        hudLink.disconnect(byUser);
        if (device != null) {
            BleBridge.getImpl().onDeviceDisconnected();
            for (OnHudConnectListener l : hudListeners) l.onDeviceDisconnected(device, 0);
        }
    }

    public boolean isHudConnected() {
        return hudLink.isConnected();
    }

    public IDevice getHudConnectedDevice() {
        return hudLink.getConnectedDevice();
    }

    public IDevice getHudConnectingDevice() {
        return hudLink.getConnectingDevice();
    }

    /**
     * Writes a frame to the HUD.
     */
    public void sendHudInfo(byte[] data) {
        // Dropped without error until the link has found a write characteristic.
        hudLink.write(data);
    }

    /**
     * Sends the phone's hotspot to the car through the HUD.
     */
    public void sendHotspot2CarByBle(boolean startWaitApInitTimer) {
        parser.sendHotspot2Car(startWaitApInitTimer);
    }

    /**
     * Starts the HUD handshake: the HUD must answer within the protocol timer.
     */
    public void verifyValid(IDevice device) {
        // Only the currently linked HUD starts the handshake; any other device, or null, is
        // ignored.
        if (device != null && device.equals(getHudConnectedDevice())) {
            parser.sendBleHandShakePaket();
        }
    }

    public void setBleNeedPairing(boolean needPairing) {
        this.needPairing = needPairing;
    }

    public boolean isBleNet() {
        return parser.isBleNet();
    }

    public boolean isBleNetPhoneAP() {
        return parser.isBleNetPhoneAP();
    }

    public void stopBuildNetResponse() {
        parser.stopBuildNetResponse();
    }

    public BleParser getParser() {
        return parser;
    }

    // ---------------------------------------------------------------- remote key

    private OnWrcConnectListener wrcListener() {
        // An explicitly set listener wins; otherwise the top fragment serves when it implements
        // the interface, and if it does not there is no listener.
        if (wrcListener != null) return wrcListener;
        Object top = ActivityBridge.getImpl() == null ? null : ActivityBridge.getImpl().getTopFragment();
        return top instanceof OnWrcConnectListener ? (OnWrcConnectListener) top : null;
    }

    public void setWrcConnectListener(OnWrcConnectListener listener) {
        this.wrcListener = listener;
    }

    public void connectWrcDevice(IWrcDevice device) {
        // As in the HUD case, the Bluetooth-off error goes to the listener at once and no link is
        // tried.
        if (!BleUtil.isBluetoothEnabled()) {
            OnWrcConnectListener l = wrcListener();
            if (l != null) l.onError(new IErrorEvent(Error.BLUETOOTH_DISABLE));
            return;
        }
        wrcLink.connectDevice(device);
    }

    public void disconnectWrcDevice(boolean byUser) {
        IDevice device = wrcLink.getConnectedDevice();
        wrcLink.disconnect(byUser);
        OnWrcConnectListener l = wrcListener();
        if (device != null && l != null) {
            l.onDeviceDisconnected(new IWrcDevice(device), 0);
        }
    }

    public IWrcDevice getWrcConnectedDevice() {
        IDevice device = wrcLink.getConnectedDevice();
        return device == null ? null : new IWrcDevice(device);
    }

    /**
     * A key of the remote: handed to the page on top (BaseActivity routes it further).
     */
    boolean onWrcKey(int value) {
        // Keys go only to the top activity; one that does not implement OnWrcKeyListener leaves
        // the key unhandled.
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        if (!(top instanceof OnWrcKeyListener)) {
            return false;
        }
        OnWrcKeyListener keys = (OnWrcKeyListener) top;
        boolean up = (value & KEY_UP) != 0;
        // E.g. for 0x11 the 0x10 bit is set, so up is true, and key 1 calls onLeftUpKey; 0x01
        // calls onLeftDownKey.
        int key = value & 0x0F;
        switch (key) {
            case KEY_LEFT:
                return up ? keys.onLeftUpKey(value) : keys.onLeftDownKey(value);
            case KEY_RIGHT:
                return up ? keys.onRightUpKey(value) : keys.onRightDownKey(value);
            case KEY_CENTER:
                // The centre key has no press and release split; a nonzero int from the page means
                // the key was handled. Key numbers other than 1 to 3 give false.
                return keys.onCenterKey(value) != 0;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- tyres

    public void addTPMSListener(OnTPMSListener listener) {
        if (listener != null && !tpmsListeners.contains(listener)) {
            tpmsListeners.add(listener);
        }
    }

    public void removeTPMSListener(OnTPMSListener listener) {
        tpmsListeners.remove(listener);
    }

    public TPMSPresenter getTPMSPresenter() {
        return tpmsPresenter;
    }

    public ITPMSDevice getTPMSConnectedDevice() {
        IDevice device = tpmsPresenter == null ? null : tpmsPresenter.getConnectedDevice();
        // Null without a presenter or when its device is not an ITPMSDevice; otherwise a new
        // ITPMSDevice built from the linked one.
        return device instanceof ITPMSDevice ? new ITPMSDevice((ITPMSDevice) device) : null;
    }

    /**
     * Scans and links the first tyre pressure box found.
     */
    public void connectTPMS() {
        // Builds the presenter on demand with the context saved by an earlier init.
        if (tpmsPresenter == null) {
            init(context, SupportType.Type.TPMS);
        }
        autoConnectTPMS = true;
        // The scan ends after 60 s. If no box turned up, autoConnectTPMS stays set, so a box found
        // by a later scan is still linked.
        startUIScan(60000L);
    }

    public void autoStudyTyre(ITyre tyre) {
        if (tpmsPresenter != null) tpmsPresenter.autoStudyTyre(tyre);
    }

    public void cancelAutoStudyTyre(ITyre tyre) {
        if (tpmsPresenter != null) tpmsPresenter.cancelAutoStudyTyre(tyre);
    }

    public void changeTyre(ITyre oldTyre, ITyre newTyre) {
        if (tpmsPresenter != null) tpmsPresenter.changeTyre(oldTyre, newTyre);
    }

    private List<OnTPMSListener> tpmsTargets() {
        // A snapshot of the registered listeners plus the top fragment when it listens and is not
        // already registered, so no listener is called twice.
        List<OnTPMSListener> targets = new ArrayList<>(tpmsListeners);
        Object top = ActivityBridge.getImpl() == null ? null : ActivityBridge.getImpl().getTopFragment();
        if (top instanceof OnTPMSListener && !targets.contains(top)) {
            targets.add((OnTPMSListener) top);
        }
        return targets;
    }

    /**
     * The service side's callbacks with the tyre events handed on to the listeners.
     */
    private class DispatchCallback extends SafeCallback {
        /**
         * Presenter events may arrive off the main thread; each is posted, and the targets are
         * collected when the runnable runs.
         */
        private final InnerTPMSCallback tpms = new InnerTPMSCallback() {
            @Override
            public void onTyreDataChanged(ITPMSDevice device) {
                post(() -> {
                    for (OnTPMSListener l : tpmsTargets()) l.onTyreDataChanged(device);
                });
            }

            @Override
            public void onTyreStudySuccess(ITPMSDevice device) {
                post(() -> {
                    for (OnTPMSListener l : tpmsTargets()) l.onTyreStudySuccess(device);
                });
            }

            @Override
            public void onTyreChange(boolean flag) {
                post(() -> {
                    for (OnTPMSListener l : tpmsTargets()) l.onTyreChange(flag);
                });
            }

            @Override
            public void onDeviceConnected(IDevice device) {
                // Connection changes of the box are only logged, except that a disconnect reaches
                // listeners as onTyreChange(false).
                L.d(TAG, "tpms connected " + device);
            }

            @Override
            public void onDeviceDisconnected(IDevice dev, int type) {
                L.d(TAG, "tpms disconnected " + type);
                post(() -> {
                    for (OnTPMSListener l : tpmsTargets()) l.onTyreChange(false);
                });
            }

            @Override
            public void onError(IErrorEvent event) {
                // Errors are only logged; listeners are not told.
                L.e(TAG, "tpms error " + event);
            }
        };

        @Override
        public InnerTPMSCallback tpms() {
            return tpms;
        }
    }

    // ---------------------------------------------------------------- lifecycle

    public void onPxcConnected() {
        parser.stopBuildNetResponse();
    }

    public void onPxcDisconnected() {
        // The network is rebuilt through the HUD only while a HUD is linked.
        if (isHudConnected()) {
            parser.reBuildNet();
        }
    }

    /**
     * The home page came to the front: unless a remote-key or HUD page is on top, nearby
     * accessories are looked for in the background.
     */
    public void onHomeActivityStart(boolean isWrcTop, boolean isHudTop) {
        // Nothing starts while a remote-key or HUD page is on top, before init or after destroy,
        // or with no kinds enabled.
        if (isWrcTop || isHudTop || scanHandler == null || types.isEmpty()) {
            return;
        }
        // A set interceptor takes over, and the handler's background scan is not started.
        if (interceptListener != null) {
            interceptListener.onStartBgScan();
            return;
        }
        scanHandler.startBackgroundScan();
    }

    public synchronized void destroy() {
        // The scan and links end before the scan handler and parser are released. With context and
        // handler cleared, the next init sets them up again; the listener lists are kept.
        stopScan();
        hudLink.disconnect(false);
        wrcLink.disconnect(false);
        if (tpmsPresenter != null) {
            tpmsPresenter.disconnect(false);
        }
        if (scanHandler != null) {
            scanHandler.onDestroy();
            scanHandler = null;
        }
        parser.onDestroy();
        types.clear();
        tpmsPresenter = null;
        context = null;
    }

    /**
     * The GATT link to the HUD or the remote key: the first service with a notify and a write
     * characteristic carries the accessory's frames.
     */
    private class GattLink extends DevicePresenter {
        /**
         * Chooses which listeners hear this link and whether notifications are HUD frames or key
         * bytes.
         */
        private final SupportType.Type type;
        private BluetoothGattCharacteristic writeCharacteristic;

        GattLink(SupportType.Type type) {
            this.type = type;
        }

        @Override
        protected String TAG() {
            return TAG + "-" + type;
        }

        @Override
        public void connectDevice(IDevice device) {
            // Any earlier GATT of this link is closed first, so one link never holds two
            // connections.
            if (mGatt != null) {
                safeCloseGatt(mGatt);
                mGatt = null;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter, device or address goes through onSafeError, which also
            // disconnects and tells the listeners.
            if (adapter == null || device == null || device.address == null) {
                onSafeError(new IErrorEvent(Error.ERROR_GATT_NULL));
                return;
            }
            mContext = context;
            mConnectingDevice = device;
            BluetoothDevice btDevice = adapter.getRemoteDevice(device.address);
            // With autoConnect false this is a direct attempt; the outcome arrives in gattCallback
            // on a Bluetooth thread, not the main one.
            mGatt = btDevice.connectGatt(context, false, gattCallback);
        }

        void write(byte[] data) {
            // The value is stored on the shared characteristic object and then written; nothing
            // happens before onLinked has found a write characteristic.
            if (mGatt != null && writeCharacteristic != null) {
                writeCharacteristic.setValue(data);
                mGatt.writeCharacteristic(writeCharacteristic);
            }
        }

        @Override
        protected void onSafeError(IErrorEvent errorEvent) {
            // The link is dropped before listeners hear the error, which is posted to the main
            // thread.
            disconnect(false);
            post(() -> {
                if (type == SupportType.Type.HUD) {
                    for (OnHudConnectListener l : hudListeners) l.onError(errorEvent);
                } else {
                    OnWrcConnectListener l = wrcListener();
                    if (l != null) l.onError(errorEvent);
                }
            });
        }

        private void onLinked(BluetoothGatt gatt) {
            BluetoothGattCharacteristic notify = null;
            UUID serviceUuid = null;
            // In each service the first notify characteristic and the first write or
            // write-without-response characteristic are taken, possibly the same one. The first
            // service with both wins, e.g. a service with only notify is skipped.
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic write = null;
                BluetoothGattCharacteristic read = null;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && read == null) read = c;
                    if ((p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0 && write == null) write = c;
                }
                if (read != null && write != null) {
                    notify = read;
                    writeCharacteristic = write;
                    serviceUuid = service.getUuid();
                    break;
                }
            }
            // If no service qualifies, the link fails with a notify-registration error.
            if (notify == null) {
                onSafeError(new IErrorEvent(Error.ERROR_REGISTER_NOTIFY));
                return;
            }
            // Enabling only tells the local stack to deliver changes. Writing
            // ENABLE_NOTIFICATION_VALUE to this descriptor asks the device to send them, and that
            // step is skipped when the descriptor is absent.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            IDevice device = mConnectingDevice;
            // onConnected runs only here, after services are found and notifications enabled, not
            // at the GATT connect event.
            onConnected(device);
            BluetoothDevice btDevice = gatt.getDevice();
            UUID uuid = serviceUuid;
            post(() -> {
                if (type == SupportType.Type.HUD) {
                    // For the HUD, the service UUID is recorded and BleBridge is told before the
                    // HUD listeners.
                    BleDeviceInfoManager.get().setDeviceUuid(uuid.toString());
                    BleBridge.getImpl().onDeviceConnected(btDevice, uuid);
                    for (OnHudConnectListener l : hudListeners) l.onDeviceConnected(device);
                } else {
                    OnWrcConnectListener l = wrcListener();
                    if (l != null) l.onDeviceConnected(new IWrcDevice(device));
                }
            });
        }

        private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                L.d(TAG(), "onConnectionStateChange status:" + status + " newState:" + newState);
                // A connection needs service discovery before it is usable, so nothing is reported
                // yet.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The connected device, or the one still connecting if the link dropped
                    // mid-attempt, names the device in the reports.
                    IDevice device = mConnectedDevice != null ? mConnectedDevice : mConnectingDevice;
                    releaseGatt(status);
                    mConnectingDevice = null;
                    post(() -> {
                        if (type == SupportType.Type.HUD) {
                            BleBridge.getImpl().onDeviceDisconnected();
                            // HUD listeners may receive a null device, while the remote-key
                            // listener is skipped when there is none.
                            for (OnHudConnectListener l : hudListeners) l.onDeviceDisconnected(device, status);
                        } else {
                            OnWrcConnectListener l = wrcListener();
                            if (l != null && device != null) l.onDeviceDisconnected(new IWrcDevice(device), status);
                        }
                    });
                } else {
                    // Any other state, or a connect with a failing status, is handled as an error.
                    onSafeError(new IErrorEvent(status));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    onLinked(gatt);
                } else {
                    onSafeError(new IErrorEvent(status));
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                byte[] value = characteristic.getValue();
                if (value == null || value.length == 0) return;
                if (type == SupportType.Type.HUD) {
                    // BleBridge sees the raw characteristic before the parser gets the bytes.
                    BleBridge.getImpl().onBleSdkReceive(characteristic, false);
                    parser.onReadData(value, value.length);
                } else {
                    for (byte b : value) {
                        // Masking makes the byte unsigned, e.g. (byte) 0x90 becomes 144, not -112.
                        int key = b & 0xff;
                        // Each byte is a separate key event, posted in order, so [0x01, 0x11] is a
                        // left press followed by a left release.
                        post(() -> onWrcKey(key));
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Write completions are forwarded only for the HUD.
                if (type == SupportType.Type.HUD) {
                    BleBridge.getImpl().onCharacteristicWrite(characteristic);
                }
            }
        };
    }
}
