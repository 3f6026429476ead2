/*
 * Starts and stops a SOCKS proxy held by a bound SocksService, and turns connection reports into
 * debounced listener callbacks. startSocksServer stores optional credentials, then either binds
 * the service, whose onServiceConnected starts it with those fields, or restarts the bound
 * interface directly. stopSocksServer stops the server, unbinds and posts a close-view message.
 * notifyConnecting feeds a main-thread Handler that emits start and closed events. A net-share
 * flag is cached in memory and persisted under the TAG preference key.
 */
package net.fennora.sytaren.ecsocksserver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk.ISocksInterface;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.SpUtil;

public class Socks5Manager {
    private static final String TAG = "Socks5Manager";
    private static Socks5Manager instance;
    private ISocksInterface mSocksInterface;
    private ServiceConnection mServiceConnection;
    /**
     * Set true only in onServiceConnected, and cleared on disconnect, binding death or
     * resetServiceSate; stopSocksServer does not change it.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private SocketStartListener listener;
    /**
     * Main-thread debouncer state, true between an onSocketStart and its matching onSocketClosed,
     * so each callback fires once per transition.
     */
    private boolean isSocketConnecting = false;
    private Boolean supportNetShare;

    /**
     * Kept as fields because onServiceConnected runs later and must start the server with the
     * values from the latest startSocksServer call.
     */
    private String userName;
    private String password;

    public interface SocketStartListener {
        void onSocketStart(int delay);
        void onSocketClosed();
        void onCloseView();
    }

    /**
     * Runs on the main looper, so listener callbacks arrive on the UI thread; message 0 reports
     * activity, 1 reports closed and 2 closes the view.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            L.d(TAG, "handleMessage() what:" + msg.what + ", isSocketConnecting:" + isSocketConnecting);
            switch (msg.what) {
                // Each activity message cancels the pending close and rearms it 4 s later.
                // Example: notifyConnecting(true) at 0 s delivers this at 2 s, which fires
                // onSocketStart and schedules the close for 6 s. Another call at 3 s cancels that,
                // delivers this at 5 s without a second onSocketStart, and moves the close to 9 s.
                case 0: {
                    if (listener != null) {
                        removeMessages(1);
                        if (!isSocketConnecting) {
                            isSocketConnecting = true;
                            listener.onSocketStart(0);
                        }
                        sendEmptyMessageDelayed(1, 4 * 1000);
                    }
                    break;
                }
                // Fires onSocketClosed only after a reported start, so a failure report with no
                // earlier success stays silent.
                case 1: {
                    if (listener != null && isSocketConnecting) {
                        isSocketConnecting = false;
                        listener.onSocketClosed();
                    }
                    break;
                }
                case 2: {
                    if (listener != null) {
                        listener.onCloseView();
                    }
                    break;
                }
            }
        }
    };

    private Socks5Manager() {

    }

    public static synchronized Socks5Manager getInstance() {
        if (instance == null) {
            instance = new Socks5Manager();
        }
        return instance;
    }

    public void setSocketStartListener(SocketStartListener listener) {
        this.listener = listener;
    }

    public void notifyConnecting(boolean isConnectSuccess) {
        // Clears every pending message, including a queued close-view, so only the newest report
        // takes effect, 2 s later.
        mainHandler.removeCallbacksAndMessages(null);
        if (isConnectSuccess) {
            mainHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            mainHandler.sendEmptyMessageDelayed(1, 2000);
        }
    }

    public void notifyViewClose() {
        mainHandler.sendEmptyMessage(2);
    }

    public boolean isServiceStarted() {
        return isRunning.get();
    }

    public void startSocksServer(ECP_C2P_CLIENT_INFO clientInfo) {
        if (clientInfo == null) {
            startSocksServer(false, null);
        } else {
            startSocksServer(clientInfo.enableSockServerAuth(), clientInfo.getUUID());
        }
    }

    private void startSocksServer(boolean enablePwd, String deviceName) {
        // The uuid is the seed of the proxy password, so only its presence is logged.
        L.ps(TAG, "startSocksServer() enableSockServerAuth:" + enablePwd + ", uuid:" + (deviceName == null ? "null" : "***"));
        isSocketConnecting = false;
        if (enablePwd) {
            // With auth the user name is fixed and the password is the MD5 digest of the client
            // UUID; an empty digest leaves the password null.
            String md5 = MD5Utils.Md5(deviceName);
            userName = "socksuser";
            password = md5.length() == 0 ? null : md5;
        } else {
            userName = null;
            password = null;
        }
        // When nothing is bound, the credentials are applied later in onServiceConnected; when
        // bound, the running service is restarted with them at once.
        if (mSocksInterface == null) {
            bindService();
        } else {
            try {
                mSocksInterface.start(userName, password);
            } catch (RemoteException e) {
                L.e(TAG, e);
            }
        }
    }

    /**
     * A change, or the first value set before any load, is cached and stored.
     */
    public synchronized void setSupportNetShare(boolean support) {
        if (supportNetShare == null || supportNetShare != support) {
            supportNetShare = support;
            SpUtil.put(MainApplication.getInstance(), TAG, support);
        }
        L.d(TAG, "setSupportNetShare() support:" + support + ", supportNetShare:" + supportNetShare);
    }

    /**
     * Loads the stored value once, defaulting to false, then serves the cached copy; it is
     * synchronized with the setter.
     */
    public synchronized boolean supportNetShare() {
        if (supportNetShare == null) {
            supportNetShare = SpUtil.getBoolean(MainApplication.getInstance(), TAG, false);
        }
        L.d(TAG, "supportNetShare() supportNetShare:" + supportNetShare);
        return supportNetShare;
    }

    public void resetServiceSate() {
        isRunning.set(false);
    }

    /**
     * Stops the remote server and drops the interface so the next start binds again, then unbinds
     * and posts message 2 so the listener can close its view.
     */
    public void stopSocksServer() {
        L.p(TAG, "stopSocksServer");
        if (mSocksInterface != null) {
            try {
                mSocksInterface.stop();
            } catch (RemoteException e) {
                L.e(TAG, e);
            }
            mSocksInterface = null;
        }
        unbindService();
        notifyViewClose();
    }

    private void bindService() {
        Context context = MainApplication.getInstance();
        // Binds only when no connection exists, so repeated starts while a bind is pending just
        // update the credentials read on connect.
        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    L.d(TAG, "onServiceConnected() name:" + name + ", service:" + service);
                    isRunning.set(true);
                    mSocksInterface = ISocksInterface.Stub.asInterface(service);
                    try {
                        mSocksInterface.start(userName, password);
                    } catch (RemoteException e) {
                        L.e(TAG, e);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    L.e(TAG, "onServiceDisconnected() name:" + name);
                    isRunning.set(false);
                    mSocksInterface = null;
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    // Unbinding here clears mServiceConnection, so the next startSocksServer
                    // creates a new connection and binds afresh.
                    L.e(TAG, "onBindingDied() name:" + name);
                    isRunning.set(false);
                    mSocksInterface = null;
                    unbindService();
                }
            };
            boolean bindResult = context.bindService(new Intent(context, SocksService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
            L.d(TAG, "bindService() result:" + bindResult);
        }
    }


    private void unbindService() {
        if (mServiceConnection != null) {
            MainApplication.getInstance().unbindService(mServiceConnection);
            mServiceConnection = null;
            L.d(TAG, "unbindService()");
        }
    }


    public void release() {
    }
}
