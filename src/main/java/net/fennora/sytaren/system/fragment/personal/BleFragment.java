package net.fennora.sytaren.system.fragment.personal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import net.fennora.sytaren.ble.BleDispatcher;
import net.fennora.sytaren.bluetooth.utils.BleUtil;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.system.R;

/**
 * Base of the pages of a Bluetooth accessory (HUD, remote key): scanning while Bluetooth is on,
 * the texts of disconnect reasons, and what happens when Bluetooth is switched off.
 */
public abstract class BleFragment extends BaseFragment {
    private boolean hasScanResult = false;

    /**
     * Only off and on change this page: off calls onBluetoothDisable, and on starts a new scan.
     * The turning-on and turning-off states go only to the dispatcher, reported as not on.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF) {
                onBluetoothDisable();
            } else if (state == BluetoothAdapter.STATE_ON) {
                startScan();
            }
            BleDispatcher.get().onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
        }
    };

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Registered on attach and removed on detach, so the receiver lives exactly as long as the
        // activity link.
        activity.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDetach() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so that
        // case is ignored.
        if (mActivity != null) {
            try {
                mActivity.unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e) {
                // never registered
            }
        }
        super.onDetach();
    }

    /**
     * Looks for accessories, or asks for Bluetooth to be switched on.
     */
    protected void startScan() {
        // Clears the found flag so that hasScanResult answers for this scan only.
        hasScanResult = false;
        if (BleUtil.isBluetoothEnabled()) {
            BleDispatcher.get().startUIScan(30000L);
        } else {
            // With Bluetooth off, the page first shows the off state and then asks the system to
            // switch it on. If the user agrees, STATE_ON in the receiver starts the scan.
            onBluetoothDisable();
            if (mActivity != null) {
                mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        }
    }

    /**
     * An accessory was found in the running scan.
     */
    protected void onScanDevice() {
        hasScanResult = true;
    }

    protected boolean hasScanResult() {
        return hasScanResult;
    }

    protected abstract void onBluetoothDisable();

    /**
     * The text of a disconnect reason; empty for a normal disconnect (0).
     */
    protected String getDisconnectMessage(int reason) {
        // Codes 1 to 3 share one text. An unlisted code, for example 7, shows a generic text that
        // includes the number.
        switch (reason) {
            case 0:
                return "";
            case 10:
                return getString(R.string.conn_timeout);
            case 1:
            case 2:
            case 3:
                return getString(R.string.conn_disconnect);
            case -1:
                return getString(R.string.conn_failure_please_retry);
            case 4:
                return getString(R.string.device_not_support);
            default:
                return getString(R.string.conn_disconnect_code, reason);
        }
    }
}
