/*
 * Receives Bluetooth link and adapter events and turns them into calls on the music and voice
 * bridges. For each handled action, onReceive picks a runnable and a delay, then posts it on the
 * handler owned by BluetoothAutoLinkHelper, so the work runs later on that handler instead of
 * inside the broadcast. Pairing requests are handled inline. Registration is guarded by a static
 * flag that every instance shares.
 */
package net.fennora.sytaren.common.bluetoothpair;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import net.fennora.sytaren.bridge.MusicBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

public class BluetoothReceiver extends BroadcastReceiver {
    /**
     * Fallback used when EXTRA_STATE is missing. It equals neither STATE_OFF nor
     * STATE_TURNING_OFF, so an intent without the extra is ignored.
     */
    public int DEFAULT_VALUE_BLUETOOTH = 1000;
    /**
     * Because this flag is static, once any instance has registered, register calls on every
     * instance do nothing until unRegisterBluetoothReceiver clears it.
     */
    private static boolean registered = false;
    public static final String TAG  = "BluetoothReceiver";

    private void onBluetoothDisconnected() {
        MusicBridge.getImpl().onBluetoothStateChanged(false);
        // The speech dialog stays open while the helper reports that a TTS prompt is wanted for DA
        // voice; otherwise it is closed before voice is told the link is gone.
        if (!BluetoothAutoLinkHelper.getInstance().showTTSForDAVoice()) {
            VoiceBridge.getImpl().dismissSpeechDialog();
        }
        VoiceBridge.getImpl().onBlueToothReConnect(false);
    }

    /**
     * Same voice handling as a disconnect, but the music bridge is not notified.
     */
    private void onBluetoothStateOff(){
        if (!BluetoothAutoLinkHelper.getInstance().showTTSForDAVoice()) {
            VoiceBridge.getImpl().dismissSpeechDialog();
        }
        VoiceBridge.getImpl().onBlueToothReConnect(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        L.d(TAG, "onReceive action = " + action);
        BluetoothAutoLinkHelper instance = BluetoothAutoLinkHelper.getInstance();
        Handler handler = instance.getHandler();
        Runnable runnable;
        long timeTick;
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            runnable = () -> {
                instance.checkConnect();
                VoiceBridge.getImpl().onBlueToothReConnect(true);
                MusicBridge.getImpl().onBluetoothStateChanged(true);
            };
            // Connect work waits 1000 ms, ten times the 100 ms used for disconnect and
            // adapter-off, before checkConnect and the bridge notifications run.
            timeTick = 1000L;
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            runnable = this::onBluetoothDisconnected;
            timeTick = 100;
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, DEFAULT_VALUE_BLUETOOTH);
            // Only the off and turning-off states act; any other state, such as on or turning on,
            // returns without posting anything.
            if ((blueToothState == BluetoothAdapter.STATE_OFF) || (blueToothState == BluetoothAdapter.STATE_TURNING_OFF)) {
                runnable = this::onBluetoothStateOff;
                timeTick = 100;
            }else{
                return;
            }
        }else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
            // Before Android 12 no runtime Bluetooth permission exists, so the flag stays true;
            // from Android 12 both CONNECT and SCAN must be granted.
            boolean bt_connect_permission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                bt_connect_permission = PermissionCheck.checkPermissionGrant(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // An ongoing discovery scan is cancelled when a pairing request arrives. Every path of
            // this branch returns, so nothing is posted for pairing requests.
            if (bt_connect_permission &&  bluetoothAdapter.isDiscovering()) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                return;
            }
            return;
        } else {
            // Any other action is ignored, including ACTION_BOND_STATE_CHANGED, which this
            // receiver's own filter subscribes to.
            return;
        }
        handler.postDelayed(runnable, timeTick);
    }

    /**
     * Registers once per flag cycle; a repeated call while the flag is set does nothing, even from
     * another instance.
     */
    public void registerBluetoothReceiver(Activity context){
        if(!registered){
            L.d(TAG, "registerBluetoothReceiver");
            registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(this, filter ,Context.RECEIVER_EXPORTED);
            }else{
                context.registerReceiver(this, filter);
            }
        }
    }

    public void unRegisterBluetoothReceiver(Activity context){
        if(registered){
            L.d(TAG, "unRegisterBluetoothReceiver");
            // The flag is cleared before unregistering, so an unregister that throws, logged
            // below, still lets a later register call go through.
            registered = false;
            try{
                context.unregisterReceiver(this);
            }catch (Exception e){
                L.e(TAG, "e = " + e.getMessage());
            }
        }
    }
}
