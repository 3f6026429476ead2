package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 车机连接授权：用户同意过的车机（HUID）保存在偏好中，拒绝过的车机在本次运行内不再弹出确认。
 */
public class ClientVerify {
    private static final String TAG = "ClientVerify";
    private static final String FILE_NAME = "client_verify";
    private static final String KEY_AGREED_HUIDS = "AGREED_HUIDS";
    private static final String KEY_LAST_HUID = "LAST_HUID";
    private static final String KEY_PXC_VERSION = "PXC_VERSION";
    private static final String KEY_WIFI_DIRECT_ADDRESS = "WIFI_DIRECT_ADDRESS";

    /** checkHUID: 已授权 */
    private static final int AUTH_PASS = 1;
    /** checkHUID: 未授权，需要用户确认 */
    private static final int AUTH_ASK = 0;
    /** checkHUID: 已拒绝 */
    private static final int AUTH_REFUSED = -1;

    /**
     * 当前 Wi-Fi 直连的车机地址
     */
    public static volatile String mConnectedAddress;
    private static volatile String sCarHUName;
    private static volatile String sCarUUID;
    private static final Set<String> sRefuseList = new CopyOnWriteArraySet<>();
    private static final Set<String> sRefuseWlanList = new CopyOnWriteArraySet<>();

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 1 when the car was agreed before, -1 when it was refused in this run, 0 when the user must
     * be asked.
     */
    public static int checkHUID(Context context, String huid, String uuid, String huName) {
        L.d(TAG, "checkHUID() huid:" + huid + " uuid:" + uuid + " name:" + huName);
        if (TextUtils.isEmpty(huid)) {
            return AUTH_ASK;
        }
        if (isInRefuseList(huid)) {
            return AUTH_REFUSED;
        }
        Set<String> agreed = sp(context).getStringSet(KEY_AGREED_HUIDS, null);
        return agreed != null && agreed.contains(huid) ? AUTH_PASS : AUTH_ASK;
    }

    /**
     * 用户同意连接该车机
     */
    public static void agree(Context context, String huName, String huid) {
        L.d(TAG, "agree() " + huName + " " + huid);
        if (TextUtils.isEmpty(huid)) {
            return;
        }
        removeRefuseList(huid);
        String address = mConnectedAddress;
        if (address != null) {
            sRefuseWlanList.remove(address);
        }
        SharedPreferences sp = sp(context);
        Set<String> agreed = new HashSet<>(sp.getStringSet(KEY_AGREED_HUIDS, new HashSet<>()));
        agreed.add(huid);
        sp.edit().putStringSet(KEY_AGREED_HUIDS, agreed).apply();
    }

    /**
     * 用户拒绝连接该车机：撤销授权，本次运行内不再询问
     */
    public static void refuse(Context context, String huName, String huid) {
        L.d(TAG, "refuse() " + huName + " " + huid);
        if (TextUtils.isEmpty(huid)) {
            return;
        }
        addRefuseList(huid);
        String address = mConnectedAddress;
        if (address != null) {
            sRefuseWlanList.add(address);
        }
        SharedPreferences sp = sp(context);
        Set<String> agreed = new HashSet<>(sp.getStringSet(KEY_AGREED_HUIDS, new HashSet<>()));
        if (agreed.remove(huid)) {
            sp.edit().putStringSet(KEY_AGREED_HUIDS, agreed).apply();
        }
    }

    public static void addRefuseList(String huid) {
        if (!TextUtils.isEmpty(huid)) {
            sRefuseList.add(huid);
        }
    }

    public static void removeRefuseList(String huid) {
        if (huid != null) {
            sRefuseList.remove(huid);
        }
    }

    public static void clearRefuseList() {
        sRefuseList.clear();
        sRefuseWlanList.clear();
    }

    public static boolean isInRefuseList(String huid) {
        return huid != null && sRefuseList.contains(huid);
    }

    public static boolean refuseListIsEmpty() {
        return sRefuseList.isEmpty();
    }

    /**
     * 拒绝过的车机 Wi-Fi 直连地址
     */
    public static boolean isInRefuseWlanList(String address) {
        return address != null && sRefuseWlanList.contains(address);
    }

    public static void saveHUID(Context context, String huid) {
        sp(context).edit().putString(KEY_LAST_HUID, huid).apply();
    }

    public static void savePXCVersion(Context context, String version) {
        sp(context).edit().putString(KEY_PXC_VERSION, version).apply();
    }

    /**
     * 记下当前 Wi-Fi 直连的车机地址，供下次重连
     */
    public static void saveWifiDirectAddress(Context context) {
        String address = mConnectedAddress;
        if (!TextUtils.isEmpty(address)) {
            sp(context).edit().putString(KEY_WIFI_DIRECT_ADDRESS, address).apply();
        }
    }

    public static void setCarHUName(String name) {
        sCarHUName = name;
    }

    public static void setCarUUID(String uuid) {
        sCarUUID = uuid;
    }

    /**
     * 清空内存中的车机信息与拒绝列表
     */
    public static void clearCache() {
        mConnectedAddress = null;
        sCarHUName = null;
        sCarUUID = null;
        clearRefuseList();
    }

    /**
     * 删除所有已授权车机的记录
     */
    public static void removeAllHUIDsFromSP(Context context) {
        sp(context).edit().clear().apply();
    }
}
