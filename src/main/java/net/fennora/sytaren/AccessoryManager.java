/*
 * Opens an Android USB accessory connection and manages its lifetime from attach to teardown.
 * Attach intents and explicit calls lead to a permission check, then a filter check against an XML
 * resource, then openAccessory, which passes the file descriptor to JAdbd and starts the PXC side.
 * The singleton holds the open accessory, its descriptor and a lazily registered receiver, and
 * these are shared by every path. Permission results and detach or power-loss broadcasts come back
 * through AccessoryReceiver, which unregisters itself or closes the accessory and resets related
 * client and PXC state.
 */
package net.fennora.sytaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.File;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.ReflectUtil;
import net.fennora.sytaren.fragment.UsbConnectFragment;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PendingIntentUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * Process-wide singleton; all state lives in this one instance, so every caller sees the same open
 * accessory.
 */
public class AccessoryManager {

    public static final String TAG = AccessoryManager.class.getSimpleName();
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final AccessoryManager instance = new AccessoryManager();
    /**
     * Set only after initJAdbd succeeds; together with accessoryDescriptor a non-null value marks
     * the connection as online and blocks a second open.
     */
    private UsbAccessory usbAccessory;
    private ParcelFileDescriptor accessoryDescriptor;
    /**
     * Null whenever no receiver is registered; registerAccessoryReceiver relies on this to avoid
     * registering twice.
     */
    private AccessoryReceiver accessoryReceiver;
    /**
     * -1 means no custom filter was set, and openAccessory then falls back to
     * R.xml.accessory_filter.
     */
    private int accessoryXmlRes = -1;
    private UsbConnectCallback usbConnectCallback;

    private AccessoryManager() {
    }

    public static AccessoryManager getInstance() {
        return instance;
    }

    public void setUsbConnectCallback(UsbConnectCallback cb) {
        usbConnectCallback = cb;
        L.d(TAG, "setUsbConnectCallback: " + cb);
    }

    /**
     * The callback runs on the main thread; the from argument only appears in the log line and
     * never reaches the callback.
     */
    private void reportConnectFail(int code, String msg, String from) {
        L.d(TAG, "usbConnectFail: [" + code + "] " + msg + " ,from=" + from);
        if (usbConnectCallback != null) {
            CBThreadPoolExecutor.runOnMainThread(() -> usbConnectCallback.usbConnectFail(code, msg));
        }
    }

    /**
     * Returns true only when a descriptor was actually open and the PXC link reported isConnecting
     * at close time; callers use this to decide whether to show the disconnect toast. Returns
     * false when nothing was open or the close threw.
     */
    public boolean closeAccessory() {
        L.d(TAG, "closeAccessory:" + usbAccessory);
        boolean ret = false;
        try {
            // Read before JAdbd is released so that it reflects the link state as it was before
            // teardown.
            ret = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting();
            JAdbd.getInstance().releaseJAdbd();
            usbAccessory = null;
            if (accessoryDescriptor != null) {
                accessoryDescriptor.close();
                accessoryDescriptor = null;
                return ret;
            }
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        return false;
    }

    /**
     * Failures, such as the receiver not being registered, are swallowed, and the field is cleared
     * either way so a later register call creates a fresh receiver.
     */
    private void unregisterAccessoryReceiver(Context context) {
        try {
            context.getApplicationContext().unregisterReceiver(accessoryReceiver);
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        accessoryReceiver = null;
    }

    /**
     * createCheck true means the call comes from startup, where any non-attach intent, including a
     * null one, still triggers a scan of the connected accessories.
     */
    public void onReceiveIntent(Context context, Intent intent, boolean createCheck) {
        String action = intent == null ? "" : intent.getAction();
        L.d(TAG, "onReceiveIntent: " + action + ", fromOnCreate=" + createCheck);
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
            // An attach while a connection is live is ignored rather than reopening over the
            // existing descriptor.
            if (usbAccessory != null || accessoryDescriptor != null) {
                L.d(TAG, "onReceiveIntent: accessory is online, do not need to reopen it");
                return; //already started
            }
            final UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            // If the attach intent carries no accessory, control falls through to
            // discoverAccessory below instead of returning.
            if (accessory != null) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager == null) {
                    L.e(TAG, "onReceiveIntent: usbManager is null");
                    return;
                }
                L.d(TAG, "onReceiveIntent() accessory:" + accessory);
                if (usbManager.hasPermission(accessory)) {
                    openAccessory(context, accessory);
                } else {
                    L.d(TAG, "onReceiveIntent() requestPermission");
                    registerAccessoryReceiver(context);
                    usbManager.requestPermission(accessory, PendingIntentUtil.getBroadcast(context, 0, new Intent("net.fennora.sytaren.action.USB_PERMISSION")));
                }
                return;
            }
        } else if (!createCheck) {
            return;
        }
        //checking Accessory
        discoverAccessory(context);
    }

    /**
     * @return 0：openAccessory成功/AOA已连接；
     * 1：开启权限申请；
     * -1：UsbManager为空；
     * -2：accessory为空/ openAccessory失败；
     */
    public int openAccessoryFromVivo(final Context context, final UsbAccessory accessory) {
        // A result of 1 means the outcome is not known yet; it arrives later through
        // AccessoryReceiver when the permission broadcast comes in.
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            L.e(TAG, "openAccessoryFromVivo: usbManager is null");
            return -1;
        }
        if (accessory == null) {
            L.e(TAG, "openAccessoryFromVivo: accessory is null");
            return -2;
        }
        if (usbManager.hasPermission(accessory)) {
            if (openAccessory(context, accessory)) {
                return 0; //AOA已连接
            } else {
                return -2; //connectFailed;
            }
        } else {
            L.d(TAG, "openAccessoryFromVivo: requestPermission");
            //如果没有权限，走申请权限的流程
            registerAccessoryReceiver(context);
            usbManager.requestPermission(accessory, PendingIntentUtil.getBroadcast(context, 0, new Intent("net.fennora.sytaren.action.USB_PERMISSION")));
            return 1;
        }
    }

    /**
     * Tries each listed accessory in order. With permission it attempts to open and stops at the
     * first success. Without permission it requests permission for that accessory and stops, so at
     * most one request is pending.
     */
    private void discoverAccessory(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            L.e(TAG, "discoverAccessory: usbManager is null");
            return;
        }

        UsbAccessory[] accessories = usbManager.getAccessoryList();
        L.d(TAG, "discoverAccessory: getAccessoryList accessories length=" + (accessories == null ? 0 : accessories.length));
        if (accessories != null && accessories.length > 0) {
            for (UsbAccessory accessory : accessories) {
                if (usbManager.hasPermission(accessory)) {
                    if (openAccessory(context, accessory)) {
                        break;
                    }
                } else {
                    L.d(TAG, "discoverAccessory: requestPermission");
                    usbManager.requestPermission(accessory, PendingIntentUtil.getBroadcast(context, 0, new Intent("net.fennora.sytaren.action.USB_PERMISSION")));
                    break;
                }
            }
        }
        // Registered even when the list is empty or nothing opened, so detach and power broadcasts
        // are still observed.
        registerAccessoryReceiver(context);
    }

    /**
     * Used after a denial. It only opens accessories that already have permission and never
     * requests again, so a denial cannot set off another permission dialog.
     */
    private void discoverByPermissionDenied(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            L.e(TAG, "discoverByPermissionDenied: usbManager is null");
            return;
        }

        UsbAccessory[] accessories = usbManager.getAccessoryList();
        L.d(TAG, "discoverByPermissionDenied: getAccessoryList accessories length=" + (accessories == null ? 0 : accessories.length));
        if (accessories != null && accessories.length > 0) {
            for (UsbAccessory accessory : accessories) {
                if (usbManager.hasPermission(accessory) && openAccessory(context, accessory)) {
                    break;
                }
            }
        }
    }

    /**
     * Checks run in order: null, filter match, already online, then open and hand off to JAdbd.
     * Fields are committed only after initJAdbd returns 0, so a failed attempt leaves the manager
     * able to try again.
     */
    private boolean openAccessory(Context context, UsbAccessory accessory) {
        L.d(TAG, "openAccessory: " + accessory);
        if (accessory == null) {
            return false;
        }

        // Accessories whose model and manufacturer do not appear in the filter XML are rejected
        // before any USB call is made.
        if (!matchAccessoryFilter(accessory, accessoryXmlRes == -1 ? R.xml.accessory_filter : accessoryXmlRes)) {
            L.d(TAG, "openAccessory: accessory properties are not matched");
            return false;
        }

        if (usbAccessory != null || accessoryDescriptor != null) {
            L.ps(TAG, "openAccessory: accessory is online, do not need to reopen it");
            return false; //already started
        }

        String logPath = null;
        // A log path is only passed to JAdbd when AOA logging is enabled; otherwise it stays null.
        if (DebugManager.get().isWriteAoaLog()) {
            File logFile = new File(FileStorageManager.getLogDir(), "jadbd.log");
            logPath = logFile.getAbsolutePath();
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            L.e(TAG, "openAccessory: usbManager is null");
            return false;
        }
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = usbManager.openAccessory(accessory);
            if (descriptor != null) {

                if (JAdbd.getInstance().initJAdbd(descriptor, new JAdbd.JAdbdListener() {
                    // Starts at 0, so the first error always shows a toast.
                    private long lastToastTime;

                    @Override
                    public void onUuidReceived(String uuid) {
                        ClientVerify.setCarUUID(uuid);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        L.d(TAG, "JAdbdErrorListener.onEvent code=" + code + "," + msg);
                        // For these two codes the app opens UsbConnectFragment instead of
                        // toasting, unless it is running as the SDK build, and it never stacks a
                        // second copy on top of one already showing.
                        if (code == 9005 || code == 9019) {
                            if (Config.isSdk()) {
                                L.e(TAG, "sdk skip jump to UsbConnectFragment");
                            } else {
                                CBThreadPoolExecutor.runOnMainThread(() -> {
                                    L.d(TAG, "jump to UsbConnectFragment ");
                                    if (!(ActivityBridge.getImpl().getTopFragment() instanceof UsbConnectFragment)) {
                                        ActivityBridge.getImpl().addFragment(new UsbConnectFragment());
                                    }
                                });
                            }
                        } else {
                            // Throttles the disconnect toast to one per second. Errors at 0 ms and
                            // 600 ms show a single toast, and a further error at 1200 ms shows
                            // another.
                            if (System.currentTimeMillis() - lastToastTime > 1000) {
                                CBThreadPoolExecutor.runOnMainThread(() -> Toast.makeText(context, context.getString(R.string.usb_disconnect), Toast.LENGTH_LONG).show());
                                lastToastTime = System.currentTimeMillis();
                            }
                        }
                        // Every error path tears down the accessory and the media socket before
                        // the failure is reported, so the callback sees a closed connection.
                        closeAccessory();
                        MediaProjectService.getInstance().stopAndCloseSocket();
                        reportConnectFail(code, msg, "initJAdbd onError");
                    }
                }, logPath) == 0) {
                    L.d(TAG, "openAccessory: initJAdbd ok");
                    // Both fields are set together so that the online check in onReceiveIntent and
                    // openAccessory stays consistent.
                    usbAccessory = accessory;
                    accessoryDescriptor = descriptor;
                    ReflectUtil.ecStartPXCByAccessory();
                    // Registering here covers the case where the open came from the permission
                    // receiver, which unregistered itself before calling openAccessory.
                    registerAccessoryReceiver(context);
                    WifiDirectService.mAutoConnect = true;
                    ClientVerify.clearRefuseList();
                } else {
                    L.d(TAG, "openAccessory: initJAdbd failed");
                    // The descriptor is not stored on failure, so it is closed here or it would
                    // stay open with no owner.
                    closeDescriptor(descriptor);
                    reportConnectFail(-1, "initJAdbd failed", "initJAdbd failed");
                    return false;
                }
            } else {
                L.e(TAG, "openAccessory: failed to open accessory=" + accessory);
                return false;
            }
        } catch (Throwable ignored) {
            L.e(TAG, ignored);
            // If the throw happened after the descriptor was committed as accessoryDescriptor, it
            // is left open for closeAccessory to release.
            if (descriptor != null && descriptor != accessoryDescriptor) {
                closeDescriptor(descriptor);
            }
            return false;
        }
        return true;
    }

    /**
     * Close errors are logged and swallowed so that cleanup paths cannot throw.
     */
    private static void closeDescriptor(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    /**
     * Walks the XML resource as a stream and returns true at the first usb-accessory element whose
     * model and manufacturer both equal the accessory's, ignoring case.
     */
    private boolean matchAccessoryFilter(UsbAccessory accessory, int resId) {
        try {
            XmlPullParser xmlResourceParser = MainApplication.getInstance().getResources().getXml(resId);
            if (xmlResourceParser == null || accessory == null) {
                return false;
            }
            while (xmlResourceParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
                    if ("usb-accessory".equals(xmlResourceParser.getName())) {
                        String model = "";
                        String manufacturer = "";
                        // A missing attribute stays an empty string, so the element only matches
                        // an accessory that reports an empty value for it.
                        for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                            if ("model".equalsIgnoreCase(xmlResourceParser.getAttributeName(i))) {
                                model = xmlResourceParser.getAttributeValue(i);
                            } else if ("manufacturer".equalsIgnoreCase(xmlResourceParser.getAttributeName(i))) {
                                manufacturer = xmlResourceParser.getAttributeValue(i);
                            }
                            L.d(TAG, xmlResourceParser.getAttributeName(i) + " = " + xmlResourceParser.getAttributeValue(i));
                        }
                        // For example, an element with model="Box" and manufacturer="Acme" matches
                        // an accessory reporting "box" and "ACME", but not one whose manufacturer
                        // is null.
                        if (model != null && manufacturer != null && model.equalsIgnoreCase(accessory.getModel()) && manufacturer.equalsIgnoreCase(accessory.getManufacturer())) {
                            return true;
                        }
                    }
                }
                xmlResourceParser.next();
            }
        } catch (Throwable ignored) {
            L.e(TAG, ignored);
            CrashReport.postCatchedException(ignored);
            return false;
        }
        return false;
    }

    /**
     * Only affects later calls to openAccessory; an accessory that is already open is not checked
     * again.
     */
    public void setAccessoryXmlFile(int res) {
        L.d(TAG, "setAccessoryXmlFile() res:" + res);
        accessoryXmlRes = res;
    }

    private void registerAccessoryReceiver(Context context) {
        // Idempotent while registered; the filter covers the permission result plus the three
        // disconnect signals handled in AccessoryReceiver.
        if (accessoryReceiver == null) {
            accessoryReceiver = new AccessoryReceiver();
            final IntentFilter intentFilter = new IntentFilter("net.fennora.sytaren.action.USB_PERMISSION");
            intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            int versionCode = Build.VERSION.SDK_INT;
            final Context applicationContext = context.getApplicationContext();
            // On O and above the flag overload registers the receiver as not exported.
            if (versionCode >= Build.VERSION_CODES.O) {
                applicationContext.registerReceiver(accessoryReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                applicationContext.registerReceiver(accessoryReceiver, intentFilter);
            }
        }
    }

    /**
     * Subclasses override only what they need; the base method does nothing.
     */
    public static abstract class UsbConnectCallback {
        public void usbConnectFail(int code, String msg) {
        }
    }

    /**
     * Inner class, but its handlers go through getInstance, which refers to the same singleton.
     */
    public class AccessoryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.d(TAG, "AccessoryReceiver.onReceive: " + intent);
            boolean showDisconnectToast = false;
            // A permission answer ends the receiver's current registration; a successful open
            // registers it again.
            if ("net.fennora.sytaren.action.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    AccessoryManager.getInstance().unregisterAccessoryReceiver(context);
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (accessory != null) {
                            AccessoryManager.getInstance().openAccessory(context, accessory);
                        }
                    } else {
                        L.d(TAG, "permission denied for accessory=" + accessory);
                        // On denial the other listed accessories that already have permission are
                        // still tried.
                        discoverByPermissionDenied(context);
                    }
                }
                ClientVerify.clearRefuseList();
                CustomChargeManger.getInstance().clearPXCState(false);
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                // attach is handled in onReceiveIntent
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                // Accessory detach unregisters the receiver, closes the accessory and stops the
                // media socket.
                synchronized (this) {
                    AccessoryManager.getInstance().unregisterAccessoryReceiver(context);
                    showDisconnectToast = AccessoryManager.getInstance().closeAccessory();
                }
                ClientVerify.clearRefuseList();
                CustomChargeManger.getInstance().clearPXCState(false);
                MediaProjectService.getInstance().stopAndCloseSocket();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                ClientVerify.clearRefuseList();
                showDisconnectToast = AccessoryManager.getInstance().closeAccessory();
                CustomChargeManger.getInstance().clearPXCState(false);
            } else if (Intent.ACTION_POWER_DISCONNECTED.equalsIgnoreCase(action)) {
                ClientVerify.clearRefuseList();
                showDisconnectToast = AccessoryManager.getInstance().closeAccessory();
                L.d(TAG, "ACTION_POWER_DISCONNECTED show DisconnectToast: " + showDisconnectToast);
                CustomChargeManger.getInstance().clearPXCState(false);
                PXCForCar pc = PXCService.getInstance(context).getPXCForCar();
                ECP_C2P_CLIENT_INFO clientInfo = pc.getClientInfo();
                // local adb connection over USB
                if (clientInfo != null && clientInfo.getTransportType() == 0 &&
                        "127.0.0.1".equals(pc.getRemoteHostAddress())) {
                    L.d(TAG, "close adb connection");
                    if (pc.isConnecting()) {
                        pc.release();
                    }
                    MediaProjectService.getInstance().stopAndCloseSocket();
                }
            }
            // Shown only when closeAccessory reported an open, connecting link, so a spurious or
            // repeated broadcast shows no toast.
            if (showDisconnectToast) {
                Toast.makeText(context, R.string.usb_disconnect, Toast.LENGTH_LONG).show();
            }
        }
    }
}
