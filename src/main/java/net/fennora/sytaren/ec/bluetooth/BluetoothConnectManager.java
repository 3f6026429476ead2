/*
 * Turns platform Bluetooth broadcasts into calls on a status callback, and relays requests about
 * Bluetooth enabling, permission and connection to an event callback on the main thread. init
 * registers one receiver for ACL connect and disconnect, adapter state and bond state changes, and
 * release unregisters it, so broadcasts arrive only between those two calls. Each callback is a
 * single field that its setter replaces, and a null callback makes the matching events drop
 * silently. The two EC connect methods hand off to SdpBluetoothUtil and return its result
 * unchanged.
 */
package net.fennora.sytaren.ec.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.Set;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.SDP.SdpBluetoothUtil;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

/**
 * 蓝牙连接管理器
 */
public class BluetoothConnectManager implements IBluetoothConnectManager {

    private BluetoothConnectStatusCallback statusCallback;

    private BluetoothEventCallback eventCallback;

    private Receiver receiver;


    /**
     * Reports a device as connected only when the given bond state is 12. Any other state,
     * including the -1 used when the bond extra is missing, is ignored, and so is a null device.
     * The report is posted to the main thread with a delay argument of 120. The callback field is
     * read when the task runs, so a callback set or cleared in between decides who gets it.
     */
    private void dispatchBondedDevice(BluetoothDevice bluetoothDevice, int i) {
        if (bluetoothDevice == null) {
            return;
        }
        if (i == 12) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                BluetoothConnectStatusCallback callback = statusCallback;
                if (callback != null) {
                    callback.onBluetoothDeviceConnected(bluetoothDevice);
                }
            }, 120L);
        }
    }

    /**
     * Posts the request to the main thread and reads the event callback inside the task, not here.
     * The callback shown in the log may therefore differ from the one that finally receives
     * carBtName.
     */
    public void callbackRequestBluetoothEnable(String carBtName) {
        L.d("BluetoothConnectManager", "callbackRequestBluetoothEnable() carBtName:" + carBtName + ", mEventCallback: " + eventCallback);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            BluetoothEventCallback callback = eventCallback;
            if (callback != null) {
                callback.onReceiveRequestBluetoothEnable(carBtName);
            }
        });


    }

    /**
     * Same main-thread relay as callbackRequestBluetoothEnable, here for a permission request
     * carrying carBtName.
     */
    public void callbackRequestBluetoothPermission(String carBtName) {
        L.d("BluetoothConnectManager", "callbackRequestBluetoothPermission() carBtName:" + carBtName + ", mEventCallback: " + eventCallback);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            BluetoothEventCallback callback = eventCallback;
            if (callback != null) {
                callback.onReceiveRequestBluetoothPermission(carBtName);
            }
        });

    }

    /**
     * Delegates without a device and returns the utility's int as is; no state of this manager is
     * read or changed.
     */
    @Override
    public int checkConnect2EcWithBluetooth() {
        return SdpBluetoothUtil.connectToBtAndGetWifiDirectInfo();
    }

    @Override
    public int connect2EcWithBluetooth(BluetoothDevice device) {
        return SdpBluetoothUtil.connectToBtAndGetWifiDirectInfo(device);
    }

    public void init() {
        // The null check means repeated init calls register only once. After release clears the
        // field, init registers a fresh receiver.
        if (receiver == null) {
            receiver = new Receiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MainApplication.getInstance().registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                MainApplication.getInstance().registerReceiver(receiver, intentFilter);
            }
        }
    }

    /**
     * Relays the connection flag to the event callback on the main thread, reading the callback
     * only when the task runs.
     */
    public void onReceiveBluetoothIsConnected(boolean isConnected) {
        L.d("BluetoothConnectManager", "callbackRequestBluetoothIsConnected isConnect:" + isConnected + ", mEventCallback: " + eventCallback);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            BluetoothEventCallback callback = eventCallback;
            if (callback != null) {
                callback.onReceiveBluetoothIsConnected(isConnected);
            }
        });
    }

    /**
     * Unregisters only if init registered a receiver, so calling release twice or before init does
     * nothing. Nulling the field lets a later init register again.
     */
    public void release() {
        if (receiver != null) {
            MainApplication.getInstance().unregisterReceiver(receiver);
            receiver = null;
        }
    }


    @Override
    public void setBluetoothConnectStatusCallback(BluetoothConnectStatusCallback bluetoothConnectStatusCallback) {
        statusCallback = bluetoothConnectStatusCallback;
    }

    @Override
    public void setBluetoothEventCallback(BluetoothEventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    /**
     * Handles each of the four actions filtered in init: it first logs every extra, then
     * dispatches by action.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d("BluetoothConnectManager", "printExtra() action：" + intent.getAction());
            // Each extra key is logged, device extras through BluetoothUtil.toStr and all others
            // through their string form. This logging has no effect on dispatch.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> paramExtras = bundle.keySet();
                if (paramExtras != null && paramExtras.size() > 0)
                    for (String s : paramExtras) {
                        Object object = bundle.get(s);
                        if (object instanceof BluetoothDevice) {
                            L.d("BluetoothConnectManager", "key:" + s + ", value:" + BluetoothUtil.toStr((BluetoothDevice) object));
                        } else {
                            L.d("BluetoothConnectManager", "key:" + s + ", value:" + object);
                        }
                    }
            }
            String action = intent.getAction();
            if (action != null) {
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bluetoothDevice != null) {
                        // Below Android S no runtime check is made. From S on, BLUETOOTH_CONNECT
                        // must be granted before getBondState is called; otherwise the event is
                        // only logged as an error.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || PermissionCheck.checkPermissionGrant(Manifest.permission.BLUETOOTH_CONNECT)) {
                            dispatchBondedDevice(bluetoothDevice, bluetoothDevice.getBondState());
                        } else {
                            L.e("BluetoothConnectManager", "onReceive CONNECTED not has bluetooth connect permission");
                        }
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing bond-state extra gives -1, which dispatchBondedDevice ignores, as
                    // it does a null device.
                    int i = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    dispatchBondedDevice(bluetoothDevice, i);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Unlike the connected path, a disconnect reaches the status callback directly
                    // from onReceive, with no delay and no permission check.
                    if (bluetoothDevice != null && statusCallback != null) {
                        statusCallback.onBluetoothDeviceDisconnect(bluetoothDevice);
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    if (statusCallback != null) {
                        int i = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        // Only STATE_TURNING_OFF, reported as false before the adapter is fully
                        // off, and STATE_ON, reported as true, reach the callback. STATE_OFF,
                        // STATE_TURNING_ON and a missing extra (-1) are ignored.
                        if (i == BluetoothAdapter.STATE_TURNING_OFF) {
                            statusCallback.onBluetoothStatusChanged(false);
                        } else if (i == BluetoothAdapter.STATE_ON) {
                            statusCallback.onBluetoothStatusChanged(true);
                        }
                    }
                }
            }
        }
    }
}
