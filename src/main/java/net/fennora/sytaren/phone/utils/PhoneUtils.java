/*
 * Routes call requests either to the car over Bluetooth or to the phone's own dialer. The three
 * public entry methods pass a source tag (BLE, CLICK or ASR) to callPhoneWithPrompt, which stores
 * the name and number in preferences and, for BLE only, may ask for confirmation first.
 * unitecallPhone then checks the car's Bluetooth state and either sends a callout command to the
 * car or starts an ACTION_CALL intent through dialNumber. callPhoneWithPrompt sets the static
 * isCallPhoneInYilian flag true just before dialing. The class also offers number normalisation,
 * contact photo lookup and a SIM check.
 */
package net.fennora.sytaren.phone.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.dialog.StandardCheckedDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.inter.IPhoneListener;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

public class PhoneUtils {

    public static final String TAG = "PhoneUtils";
    public static final int MAX_CUSTOM = 4;
    public static boolean isCallPhoneInYilian = false;
    /**
     * Matches 11 digits whose first three follow the listed prefixes, such as 138 or 170.
     * filterUnNumber uses it to decide whether a leading 86 can be dropped.
     */
    private static Pattern phonePattern = Pattern.compile("^(17[0-1]|(13[0-9])|(14[5|7])|(15([0-3]|[5-9]))|(18[0,5-9]))\\d{8}$");

    /**
     * Does nothing for a null or empty number. Only the "BLE" tag can show the confirmation
     * dialog, and even that is skipped once is_not_alert_next_time has been saved as true.
     */
    private static void callPhoneWithPrompt(final Context context, String name, String number, String filrom) {
        if (number == null || "".equals(number)) {
            return;
        }
        boolean bleCall = "BLE".equalsIgnoreCase(filrom);
        final String filterUnNumber = filterUnNumber(number);
        L.i(TAG, "-----" + Build.BRAND);
        // A missing name, or one equal to the cleaned number, is stored as the localized
        // unknown-name string instead.
        if (name == null || name.length() == 0 || name.equals(filterUnNumber)) {
            SpUtil.put(MainApplication.getInstance(), "phone_name", context.getString(R.string.phone_ring_unknown_name));
        } else {
            SpUtil.put(MainApplication.getInstance(), "phone_name", name);
        }
        SpUtil.put(MainApplication.getInstance(), "phone_number", filterUnNumber);
        final String finalName = name;
        final String finalFilrom = filrom;
        if (SpUtil.getBoolean(MainApplication.getInstance(), "is_not_alert_next_time", false) || !bleCall) {
            isCallPhoneInYilian = true;
            try {
                unitecallPhone(context, filterUnNumber, finalName, finalFilrom);
            } catch (Throwable e) {
                L.e(TAG, e);
            }
            return;
        }
        StandardCheckedDialog dialog = VirtualDialogFactory.create(StandardCheckedDialog.class);
        if (dialog != null) {
            dialog.setTitle("拨号");
            // With a null name no content text is set. An empty name shows the number instead, cut
            // to its first 11 digits; for example, 075512345678 shows as 07551234567.
            if (name != null) {
                String dialog_name = name;
                if (TextUtils.isEmpty(name)) {
                    if (filterUnNumber.length() > 11) {
                        dialog_name = filterUnNumber.substring(0, 11);
                    } else {
                        dialog_name = filterUnNumber;
                    }
                } else if (name.length() >= 14) { // long names containing letters or digits are cut to 14 chars
                    boolean isEn = false;
                    for (int i = 0; i < name.length(); i++) {
                        char charAt = name.charAt(i);
                        if ((charAt >= 'a' && charAt <= 'z') || (charAt >= 'A' && charAt <= 'Z') || (charAt >= '0' && charAt <= '9')) {
                            isEn = true;
                            break;
                        }
                    }
                    // A name of 14 or more characters with no ASCII letter or digit is left whole.
                    if (isEn) {
                        dialog_name = name.substring(0, 14);
                    }
                }
                dialog.setContent(MainApplication.getInstance().getString(R.string.is_alert_next_time, dialog_name));
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setActionListener(new StandardCheckedDialog.OnActionListener() {
                @Override
                public void onEnterClick(boolean selected) {
                    isCallPhoneInYilian = true;
                    L.i(TAG, "callPhone:" + true);
                    try {
                        unitecallPhone(context, filterUnNumber, finalName, finalFilrom);
                    } catch (Throwable e) {
                        L.e(TAG, e);
                    }
                    SpUtil.put(MainApplication.getInstance(), "is_not_alert_next_time", selected);
                }
            });
            dialog.show();
        }
    }

    /**
     * Dials on the phone itself and then checks after 5000 ms whether the call took effect. A
     * temporary listener records any ringing or answer event. If none was seen, and no incoming or
     * outgoing call was seen, while split-screen mode and phone-state listening are both on, a
     * failure toast is shown unless Config.isLHU() is true. The listener is removed at the end of
     * that delayed check in every case.
     */
    private static void dialNumber(Context context, String number, String phoneStatUtilsKey) {
        if (MediaProjectService.getInstance().isSplitScreenMode() && !Config.isLHU() && PXCService.getInstance(context).getPXCForCar().isConnecting()) {
            MToast.show(context, R.string.phone_call_by_activity, 1000);
        }
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        if (topActivity instanceof BaseActivity) {
            ((BaseActivity) topActivity).lightScreenAndDarkLater();
        }
        PhoneListenerUtils phoneListenerUtils = PhoneListenerUtils.getInstance(context);
        MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();
        phoneListenerUtils.addPhoneListener(myPhoneStateListener);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // NEW_TASK lets the call start from a non-Activity context such as the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // If the app has not been started, the user is told to open it in case the call fails.
        if (!ActivityStackManager.getInstance().isAppStarted()) {
            MToast.show(R.string.open_app_if_call_fail);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            L.d(TAG, String.format("hasSim = %s, isRinged = %s, isIncoming = %s, isOutcoming = %s , isListenPhoneState = %s",
                    hasSim(context), MyPhoneStateListener.isRinged(myPhoneStateListener), phoneListenerUtils.isIncoming(), phoneListenerUtils.isOutcoming(),
                    PhoneListenerUtils.getInstance(context).isListenPhoneState()));
            if (!phoneListenerUtils.isIncoming() && !MyPhoneStateListener.isRinged(myPhoneStateListener) && !phoneListenerUtils.isOutcoming()
                    && MediaProjectService.getInstance().isSplitScreenMode() && PhoneListenerUtils.getInstance(context).isListenPhoneState()) {
                if (!Config.isLHU()) {
                    MToast.show(R.string.phone_call_by_activity_fail);
                }
            }
            phoneListenerUtils.removePhoneListener(myPhoneStateListener);
        }, 5000);
        MobclickAgent.onAction(NewMotion.GLOBAL_PHONE, phoneStatUtilsKey);
    }

    public static void bleCallPhone(Context context, String name, String number) {
        callPhoneWithPrompt(context, name, number, "BLE");
    }

    /**
     * When Config.isLHU() is true, the call goes straight to callPhoneWithPrompt. Otherwise, a
     * client that supports Bluetooth calling but is not connected gets the Bluetooth dialog for
     * the given type, and no call is placed.
     */
    public static void clickCallPhone(Context context, String name, String number, int type) {
        if (Config.isLHU()) {
            L.d(TAG, "name == " + name + "number == " + number);
            PhoneUtils.callPhoneWithPrompt(context, name, number, "CLICK");
        } else {
            if (BlueToothPhoneTools.isClientSupportBTCall() && !BlueToothPhoneTools.isClientConnected()) {
                BlueToothPhoneTools.showBlueToothDialog(type);
                return;
            }
            // On Android 12 and later, READ_PHONE_STATE is requested with code 14 when it is
            // missing, unless Bluetooth calling is supported and a headset is connected. A grant
            // starts phone-state listening, and the call proceeds either way.
            boolean isNeedCheckPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (!BlueToothPhoneTools.isClientSupportBTCall() || !BluetoothUtil.isBlueToothHeadsetConnected())
                    && !PermissionCheck.checkPermissionGrant("android.permission.READ_PHONE_STATE");
            if (isNeedCheckPermission) {
                PermissionCheck.startCheckPermission(14, isGranted -> {
                    if (isGranted) {
                        PhoneListenerUtils.getInstance(MainApplication.getInstance()).startListen();
                    }
                    PhoneUtils.callPhoneWithPrompt(context, name, number, "CLICK");
                });
            } else {
                PhoneUtils.callPhoneWithPrompt(context, name, number, "CLICK");
            }
        }
    }

    /**
     * Keeps only the digits, then drops a leading 86 when the rest matches phonePattern. For
     * example, "+86 138-1234-5678" becomes 8613812345678; 13812345678 matches, so 13812345678 is
     * returned. "86123" stays 86123 because 123 does not match. Input with no digits yields an
     * empty string.
     */
    public static String filterUnNumber(String str) {
        String regEx = "[^0-9]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        String trim = matcher.replaceAll("").trim();
        if (trim.length() > 2 && trim.startsWith("86")) {
            String substring = trim.substring(2);
            if (phonePattern.matcher(substring).matches()) {
                trim = substring;
            }
        }
        return trim;
    }

    /**
     * Looks the number up through the contacts phone filter URI, takes the contact_id of the first
     * matching row and reads that contact's photo into a byte array. Returns null when no row
     * matches, the contact_id column is absent, the contact has no photo or reading fails. The
     * cursor is closed by try-with-resources.
     */
    public static byte[] getContactBitmap(Context context, String phoneNumber) {
        Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + phoneNumber);
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int contactID_Index = cursor.getColumnIndex("contact_id");
                if (contactID_Index < 0) {
                    L.e(TAG, "contact_id = " + contactID_Index);
                    return null;
                }
                Long contactID = cursor.getLong(contactID_Index);
                Uri contactPhoto = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactPhoto);
                // contacts without a photo have no stream
                if (inputStream == null) {
                    return null;
                }
                byte[] data = null;
                try {
                    data = input2byte(inputStream);
                } catch (IOException e) {
                    L.e(TAG, e);
                    return null;
                }
                return data;
            }
            return null;
        }
    }

    public static boolean getIsCallPhoneInYilian() {
        return isCallPhoneInYilian;
    }

    /**
     * Any state other than SIM_STATE_ABSENT counts as having a SIM, so unknown, locked or
     * not-ready states also return true.
     */
    public static boolean hasSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        return simState != TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Copies the stream in 100-byte chunks until read returns zero or -1, then returns everything
     * collected.
     */
    public static final byte[] input2byte(InputStream inStream)
            throws IOException {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[100];
        int rc;
        while ((rc = inStream.read(buff, 0, 100)) > 0) {
            swapStream.write(buff, 0, rc);
        }
        byte[] in2b = swapStream.toByteArray();
        return in2b;
    }

    public static void setIsCallPhoneInYilian(boolean isCall) {
        isCallPhoneInYilian = isCall;
    }

    /**
     * ASR is not the BLE tag, so voice requests dial without a confirmation dialog; the statistic
     * is recorded right after the call request.
     */
    public static void slaveCallPhone(Context context, String name, String number) {
        callPhoneWithPrompt(context, name, number, "ASR");
        PhoneStatUtils.onEvent(context, "语音");
    }

    /**
     * All the work runs in the callback given to getCarBlueToothConnectState, so when the call
     * starts depends on when that state is delivered.
     */
    public static void unitecallPhone(Context context, String number, String name, final String phoneStatUtilsKey) {
        L.d(TAG, "==unitecallPhone==" + phoneStatUtilsKey + ", number = " + number + ", name = " + name);

        final PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        BluetoothAutoLinkHelper.getInstance().getCarBlueToothConnectState(state -> {
            // Car states 1 and -1 both count as connected; any other value sends the call to the
            // phone's dialer.
            boolean isCarConnected = state == 1 || state == -1;
            L.d(TAG, "isSupportBTCall = " + pxcForCar.isSupportBTCall() + ", isBlueToothHeadsetConnected = "
                    + BluetoothUtil.isBlueToothHeadsetConnected() + ", carState = " + state);
            // The car places the call only when three conditions hold: the car supports Bluetooth
            // calls, a Bluetooth headset is connected and the car state counts as connected. The
            // command is queued only if the link is connected, and the analytics key gets a BT_
            // prefix, e.g. BT_CLICK.
            if (pxcForCar.isSupportBTCall() && BluetoothUtil.isBlueToothHeadsetConnected() && isCarConnected) {
                ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH cmd = new ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH(context);
                cmd.setName(name);
                cmd.setNumber(number);
                pxcForCar.addSendCmdIfConnected(cmd);
                MobclickAgent.onAction(NewMotion.GLOBAL_PHONE, "BT_" + phoneStatUtilsKey);
            } else {
                // check the call permission
                boolean checkPermission = PermissionChecker.checkSelfPermission(context, "android.permission.CALL_PHONE") == PermissionChecker.PERMISSION_GRANTED;
                if (checkPermission) {
                    dialNumber(context, number, phoneStatUtilsKey);
                } else {
                    // A missing CALL_PHONE permission is requested with code 5; a denial shows a
                    // toast and no call is made.
                    PermissionCheck.startCheckPermission(5, isGranted -> {
                        if (isGranted) {
                            dialNumber(context, number, phoneStatUtilsKey);
                        } else {
                            MToast.show(R.string.permission_call_phone_no_granted);
                        }
                    });
                }
            }
            // Logged on both branches, tagged by whether media data is currently being received.
            MobclickAgent.onAction(NewMotion.GLOBAL_CONNECTED_USE_FUNCTION, NewMotion.GLOBAL_PHONE.toString() +
                    (MediaProjectService.isDataReceiving() ? "-Connected" : "-NotConnected"));
        });
    }

    /**
     * Used for a single dialNumber call. ringed turns true on a ringing or answer event and never
     * resets; onPhoneEnd leaves it unchanged.
     */
    private static class MyPhoneStateListener implements IPhoneListener {
        private boolean ringed = false;

        static boolean isRinged(MyPhoneStateListener base) {
            return base.ringed;
        }

        @Override
        public void onPhoneAnswer(String number) {
            ringed = true;
        }

        @Override
        public void onPhoneEnd() {

        }

        @Override
        public void onPhoneRinging(String number) {
            ringed = true;
        }
    }
}
