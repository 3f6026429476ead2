/*
 * Watches Android connectivity broadcasts through a single shared receiver and turns them into
 * connect and disconnect events for registered listeners. register attaches the receiver to the
 * application context once. Each broadcast is compared against the last recorded network type
 * name, with the string "NULL" marking a recorded loss. Only a change from "NULL" to an available
 * network fires onConnect, and only a change from any other state to no network fires
 * onDisConnect. A listener that returns true from its handler is dropped from the list.
 */
package net.fennora.sytaren.ecsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Callbacks for connection changes. The boolean result decides whether the listener stays
     * registered, and the default disconnect handler keeps it by returning false.
     */
    public interface OnConnectStateChangedListener {
        boolean onConnect();
        default boolean onDisConnect() {return false;}
    }

    private final static String TAG = "NetworkReceiver";
    private volatile static NetworkReceiver receiver;
    private final List<OnConnectStateChangedListener> listenerList = new ArrayList<>();
    private boolean isRegister = false;

    public static NetworkReceiver get() {
        if (null == receiver) {
            synchronized(NetworkReceiver.class) {
                if (null == receiver) {
                    receiver = new NetworkReceiver();
                }
            }
        }
        return receiver;
    }

    public void registerConnectStateListener(OnConnectStateChangedListener onConnectStateChangedListener) {
        // Null listeners and ones already in the list are ignored, so registering the same object
        // twice still gives one notification per event.
        if (onConnectStateChangedListener != null && !listenerList.contains(onConnectStateChangedListener)) {
            synchronized(listenerList) {
                listenerList.add(onConnectStateChangedListener);
            }
        }
    }

    public void unRegisterConnectStateListener(OnConnectStateChangedListener onConnectStateChangedListener) {
        synchronized(listenerList) {
            listenerList.remove(onConnectStateChangedListener);
        }
    }

    /**
     * Runs the handlers while holding the list lock, so register and unregister calls from other
     * threads wait until every listener has been notified.
     */
    private void notifyConnectStateChange(boolean connectState) {
        synchronized(listenerList) {
            Iterator<OnConnectStateChangedListener> iterator = listenerList.iterator();
            while (iterator.hasNext()) {
                OnConnectStateChangedListener listener = iterator.next();
                boolean result = false;
                if (listener != null) {
                    result = connectState ? listener.onConnect() : listener.onDisConnect();
                }
                // a listener that returns true is removed after being notified
                if (result) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The flag makes repeat calls no-ops, and registration goes through the application context
     * rather than the passed context.
     */
    public synchronized void register(Context context) {
        if (!isRegister) {
            isRegister = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters only when this instance recorded a registration, which avoids the exception
     * Android throws for a receiver that is not registered.
     */
    public void unRegister(Context context) {
        if (isRegister) {
            context.getApplicationContext().unregisterReceiver(receiver);
            isRegister = false;
        }
    }

    /**
     * Last recorded network type name. It starts as null rather than "NULL", so the first
     * available network after startup is only recorded and does not fire onConnect.
     */
    private String  mNetworkTypeName;
    private ConnectivityManager mConnectivityManager;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a ConnectivityManager the broadcast is ignored and no state changes.
        if(getConnectivityManager() == null) {
            return;
        }
        synchronized (NetworkReceiver.class) {
            String action = intent.getAction();
            if(!TextUtils.isEmpty(action)&& ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo activeNetInfo = getConnectivityManager().getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    final String netType = activeNetInfo.getTypeName();
                    // Only a reconnect after a recorded loss notifies listeners. For example, NULL
                    // to WIFI fires onConnect, while WIFI to MOBILE only updates the stored name
                    // below.
                    if (TextUtils.equals(mNetworkTypeName, "NULL")) {
                        L.d(TAG, "网络状态改变: " + "NULL" + " -> " + netType);
                        mNetworkTypeName = netType;
                        notifyConnectStateChange(true);
                    } else if (!TextUtils.equals(mNetworkTypeName, netType)) {
                        L.d(TAG, "网络状态改变: " + mNetworkTypeName + " -> " + netType);
                        mNetworkTypeName = netType;
                    }
                } else if (!TextUtils.equals(mNetworkTypeName, "NULL")){
                    L.d(TAG, "网络状态改变: " + mNetworkTypeName + " -> NULL");
                    mNetworkTypeName = "NULL";
                    notifyConnectStateChange(false);
                }
            }
        }
    }

    private  ConnectivityManager getConnectivityManager(){
        // Looked up lazily from the application instance and cached for later broadcasts.
        if(mConnectivityManager==null){
            mConnectivityManager = (ConnectivityManager) MainApplication.getInstance()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return mConnectivityManager;
    }
}
