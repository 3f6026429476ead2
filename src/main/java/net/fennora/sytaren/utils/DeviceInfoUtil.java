/*
 * Gathers a device description and posts it to the server as a "record_valid_device" request. The
 * description holds the market name, brand, model, chip, OS name and version, and total RAM, read
 * from getprop, /proc and Build. The device_level in the server's reply is stored in
 * SharedPreferences; getVmDeviceLevel later reads it back, giving a locally stored level priority.
 * The description is built once and cached in a static field; the cache stays empty while getprop
 * fails, so later calls retry. Without a callback, checkUpload always uploads; with a callback, it
 * uploads only while the level is still unknown.
 */
package net.fennora.sytaren.utils;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.RecordValidDevice;
import net.fennora.sytaren.common.httpapi.response.RecordValidDeviceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUtil {

    private static final String TAG = "DeviceInfoUtil";

    /**
     * CATEGORY_ABROAD is 2; upload sends "abroad" only for that value and "home" for any other.
     */
    public static final int CATEGORY_HOME = 1;
    public static final int CATEGORY_ABROAD = CATEGORY_HOME + 1;

    /**
     * Server levels are stored as received, and LEVEL_UNKNOWN (0) also stands for "never stored",
     * so a stored 0 looks the same as a missing value.
     */
    public static final int LEVEL_AVAILABLE_HIGH = 30;
    public static final int LEVEL_AVAILABLE_MIDDLE = 20;
    public static final int LEVEL_AVAILABLE = 1;
    public static final int LEVEL_UNKNOWN = 0;
    public static final int LEVEL_NOT_AVAILABLE = -1;

    /**
     * Ascending standard memory sizes in bytes, 2 GiB to 2048 GiB. The leading long literal
     * matters: 2 * 1024^3 = 2^31 would overflow int arithmetic.
     */
    private static final List<Long> FORMAT_GB = new ArrayList<>();
    static {
        FORMAT_GB.add(2L * 1024 * 1024 * 1024);
        FORMAT_GB.add(3L * 1024 * 1024 * 1024);
        FORMAT_GB.add(4L * 1024 * 1024 * 1024);
        FORMAT_GB.add(6L * 1024 * 1024 * 1024);
        FORMAT_GB.add(8L * 1024 * 1024 * 1024);
        FORMAT_GB.add(10L * 1024 * 1024 * 1024);
        FORMAT_GB.add(12L * 1024 * 1024 * 1024);
        FORMAT_GB.add(16L * 1024 * 1024 * 1024);
        FORMAT_GB.add(32L * 1024 * 1024 * 1024);
        FORMAT_GB.add(64L * 1024 * 1024 * 1024);
        FORMAT_GB.add(128L * 1024 * 1024 * 1024);
        FORMAT_GB.add(256L * 1024 * 1024 * 1024);
        FORMAT_GB.add(512L * 1024 * 1024 * 1024);
        FORMAT_GB.add(1024L * 1024 * 1024 * 1024);
        FORMAT_GB.add(2048L * 1024 * 1024 * 1024);
    }

    /**
     * The debug override short-circuits to LEVEL_AVAILABLE. Otherwise the local level wins, and
     * the server level is read only when the local one is 0; with neither key stored the result is
     * 0.
     */
    public static int getVmDeviceLevel() {
        if (DebugManager.get().ignoreDeviceLevel()) return LEVEL_AVAILABLE;
        int level = SpUtil.getInt(MainApplication.getInstance(), "VmDeviceLocalLevel", LEVEL_UNKNOWN);
        L.d(TAG, "getVmDeviceLevel: KEY_VM_DEVICE_LOCAL_LEVEL=" + level);
        if (level == LEVEL_UNKNOWN) {
            level = SpUtil.getInt(MainApplication.getInstance(), "VmDeviceServerLevel", LEVEL_UNKNOWN);
            L.d(TAG, "getVmDeviceLevel: KEY_VM_DEVICE_SERVER_LEVEL=" + level);
        }
        L.d(TAG, "getVmDeviceLevel: final level=" + level);
        return level;
    }

    /**
     * Used as the LevelCallback for uploads, so each successful server reply overwrites the stored
     * server level.
     */
    private static void setVmDeviceServerLevel(int serverLevel) {
        SpUtil.put(MainApplication.getInstance(), "VmDeviceServerLevel", serverLevel);
        L.d(TAG, "setVmDeviceServerLevel: KEY_VM_DEVICE_SERVER_LEVEL=" + serverLevel);
    }

    public static int getVmDeviceServerLevel() {
        return SpUtil.getInt(MainApplication.getInstance(), "VmDeviceServerLevel", LEVEL_UNKNOWN);
    }

    private static VmDeviceInfo mVmDeviceInfo;
    private static VmDeviceInfo getDeviceInfo() {
        if (mVmDeviceInfo == null) {
            Properties prop = getprop();
            if (prop != null) {
                String deviceName = getDeviceName(prop);
                String deviceBrand = Build.BRAND;
                String deviceModel = Build.MODEL;
                String deviceChip = getCpuName(prop);
                String deviceOs = getVersionName();
                String deviceOsVersion = getVersionCode(prop);
                long deviceMemory = getTotalMemory();
                mVmDeviceInfo = new VmDeviceInfo(deviceName, deviceBrand, deviceModel, deviceChip, deviceOs, deviceOsVersion, deviceMemory);
            }
        }
        return mVmDeviceInfo;
    }

    public static String getDeviceName() {
        VmDeviceInfo deviceInfo = getDeviceInfo();
        return deviceInfo != null ? deviceInfo.name : null;
    }

    /**
     * Runs the shell getprop command, whose lines look like "[ro.hardware]: [qcom]".
     * Properties.load ends the key at ':' and skips the whitespace after it, so the key is
     * "[ro.hardware]" with its brackets and the value is "[qcom]". That is why lookups use
     * bracketed keys and values are passed through getPatternValue. Any Throwable gives null.
     */
    private static Properties getprop() {
        Properties props = null;
        InputStreamReader inputStreamReader = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop");
            inputStreamReader = new InputStreamReader(process.getInputStream());
            props = new Properties();
            props.load(inputStreamReader);
        } catch (Throwable e) {
            e.printStackTrace();
            props = null;
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return props;
    }

    private static String getVersionName() {
        return isHarmonyOs() ? "Harmony" : "Android";
    }

    /**
     * Build.VERSION.RELEASE is used unless it is empty on HarmonyOS; then ro.build.display.id is
     * tried, and "unknown" is used if that is empty too.
     */
    private static String getVersionCode(Properties prop) {
        String versionCode = Build.VERSION.RELEASE;
        if (TextUtils.isEmpty(versionCode) && isHarmonyOs()) {
            versionCode = getWithProperties(prop, "[ro.build.display.id]");
            if (TextUtils.isEmpty(versionCode)) {
                versionCode = "unknown";
            }
        }
        L.d(TAG, "getVersionCode: " + versionCode);
        return versionCode;
    }

    /**
     * Detects HarmonyOS by whether a HarmonyOS-only class can be loaded by name.
     */
    private static boolean isHarmonyOs() {
        try {
            Class.forName("ohos.utils.system.SystemCapability");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Reads the first line of /proc/meminfo, e.g. "MemTotal:  3875004 kB". The second whitespace
     * token, 3875004, times 1024 gives 3968004096 bytes. Any failure (missing file, empty file,
     * unparsable number) leaves 0.
     */
    private static long getTotalMemory() {
        long totalMemory = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 1024);
            String totalSizeString = br.readLine().split("\\s+")[1];
            if (totalSizeString != null) totalMemory = Long.parseLong(totalSizeString) * 1024;
            br.close();
            fr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        L.d(TAG, "getTotalMemory: " + totalMemory);
        return totalMemory;
    }

    /**
     * Rounds up to the first standard size: 3968004096 bytes is above 3 GiB (3221225472) and at
     * most 4 GiB (4294967296), so the result is 4. A memory of 0 gives 2, and anything above 2048
     * GiB is truncated to whole GiB.
     */
    private static int getFormatGB(long memory) {
        for (Long item : FORMAT_GB) {
            if (memory <= item) {
                return (int) (item / 1024 / 1024 / 1024);
            }
        }
        return (int) (memory / 1024 / 1024 / 1024);
    }

    private static String getDeviceName(Properties prop) {
        String deviceName = getMarketName(prop);
        if (deviceName == null || deviceName.length() <= 0) {
            deviceName = Build.MODEL;
        }
        return deviceName;
    }

    /**
     * Returns the first non-empty bracketed value of a key containing both "market" and "name".
     * Properties enumerates in hash order, so when several keys match, which one wins is not
     * fixed.
     */
    private static String getMarketName(Properties prop) {
        Enumeration<?> enumeration = prop.propertyNames();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            if (key instanceof String) {
                String keyName = (String) key;
                if (keyName.contains("market") && keyName.contains("name")) {
                    Object marketNameObj = prop.get(key);
                    if (marketNameObj instanceof String) {
                        String marketName = (String) marketNameObj;
                        if (marketName.length() > 0) {
                            marketName = getPatternValue(marketName);
                            if (marketName != null && marketName.length() > 0) {
                                return marketName;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Non-greedy, first match only: "[Pixel 7]" gives "Pixel 7", "[]" gives "", and text without
     * brackets gives null. The pattern is compiled anew on each call.
     */
    private static String getPatternValue(String source) {
        String patternString = "\\[(.*?)\\]";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Prefers the Hardware line of /proc/cpuinfo. On HarmonyOS, ro.hardware is used unless it
     * contains no digit, in which case ro.soc.model is used; elsewhere ro.soc.model is used first
     * and ro.hardware only if it is empty. getWithProperties never returns null, so the length and
     * digit checks are safe.
     */
    private static String getCpuName(Properties prop) {
        String cpuName = getCpuInfo();
        if (cpuName == null || cpuName.length() == 0) {
            if (isHarmonyOs()) {
                cpuName = getWithProperties(prop, "[ro.hardware]");
                if (!hasNumber(cpuName)) {
                    cpuName = getWithProperties(prop, "[ro.soc.model]");
                }
            } else {
                cpuName = getWithProperties(prop, "[ro.soc.model]");
                if (cpuName.length() == 0) {
                    cpuName = getWithProperties(prop, "[ro.hardware]");
                }
            }
        }
        return cpuName;
    }

    private static boolean hasNumber(String str) {
        if (str.length() > 0) {
            return Pattern.compile("[0-9]").matcher(str).find();
        }
        return false;
    }

    /**
     * Returns the bracket-stripped value. It returns "" when the key is absent, the value is not a
     * String, the value has no brackets, or the value is "[]".
     */
    private static String getWithProperties(Properties prop, String key) {
        String value = "";
        Object hardwareObj = prop.get(key);
        if (hardwareObj instanceof String) {
            value = (String) hardwareObj;
            if (value.length() > 0) {
                value = getPatternValue(value);
                if (value != null && value.length() > 0) {
                    return value;
                }
            }
        }
        return value != null ? value : "";
    }

    /**
     * Each line is split at a colon followed by whitespace, so "Hardware\t: Qualcomm" gives
     * ["Hardware\t", "Qualcomm"]. The first key containing "Hardware" supplies the result; with no
     * such line, or no readable file, the result is null.
     */
    private static String getCpuInfo() {
        String cpuInfo = null;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader("/proc/cpuinfo");
            if (fileReader != null) {
                try {
                    bufferedReader = new BufferedReader(fileReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        if (!TextUtils.isEmpty(line)) {
                            String information[] = line.split(":\\s+");
                            if (information.length >= 2) {
                                if (information[0].contains("Hardware")) {
                                    cpuInfo = information[1];
                                    break;
                                }
                            }
                        }
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cpuInfo;
    }

    /**
     * Uploads on every call, whatever level is stored, with the home category.
     */
    public static void checkUpload() {
        checkUpload(CATEGORY_HOME);
    }

    public static void checkUpload(int category) {
        L.d(TAG, "checkUpload() category:" + category);
        VmDeviceInfo deviceInfo = getDeviceInfo();
        if (deviceInfo != null) {
            upload(deviceInfo, category, DeviceInfoUtil::setVmDeviceServerLevel);
        }
    }

    public interface LevelCallback {
        void onLevelChanged(int level);
    }

    public static void checkUpload(LevelCallback callback) {
        checkUpload(CATEGORY_HOME, callback);
    }

    /**
     * With a known level, the callback runs at once with that level. With an unknown level and
     * device info available, the callback runs only from a successful, non-null server reply,
     * after the level is stored; on failure it is never called. Without device info it receives
     * LEVEL_UNKNOWN. The callback is dereferenced, so it must not be null.
     */
    public static void checkUpload(int category, LevelCallback callback) {
        L.d(TAG, "checkUpload() category:" + category + ", callback:" + callback);
        int deviceLevel = getVmDeviceLevel();
        if (deviceLevel == LEVEL_UNKNOWN) {
            VmDeviceInfo deviceInfo = getDeviceInfo();
            if (deviceInfo != null) {
                upload(deviceInfo, category, level -> {
                    setVmDeviceServerLevel(level);
                    callback.onLevelChanged(level);
                });
            } else {
                callback.onLevelChanged(deviceLevel);
            }
        } else {
            callback.onLevelChanged(deviceLevel);
        }
    }

    /**
     * Posts {"action_name":"record_valid_device","data":{...}}, with memory sent as the rounded
     * size, e.g. "4GB". Only a successful, non-null response reaches the callback; failures are
     * only logged, and a JSONException while building the body means nothing is sent.
     */
    private static void upload(VmDeviceInfo info, int category, LevelCallback callback) {
        L.d(TAG, "upload: ");
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("device_name", info.name);
            deviceInfo.put("device_brand", info.brand);
            deviceInfo.put("device_model", info.model);
            deviceInfo.put("device_chip", info.chip);
            deviceInfo.put("device_os", info.os);
            deviceInfo.put("device_os_version", info.osVersion);
            deviceInfo.put("device_memory", getFormatGB(info.memory) + "GB");
            deviceInfo.put("category", category == CATEGORY_ABROAD ? "abroad" : "home");
            L.d(TAG, "upload: deviceInfo=" + deviceInfo);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action_name", "record_valid_device");
            jsonObject.put("data", deviceInfo);
            HttpApiBase<Object, RecordValidDeviceResponse> request = new RecordValidDevice();
            request.setBody(jsonObject);
            request.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<RecordValidDeviceResponse>() {
                @Override
                public void onSuccess(RecordValidDeviceResponse response, String from) {
                    L.d(TAG, "upload: onSuccess response=" + response);
                    if (response != null) callback.onLevelChanged(response.getDevice_level());
                }

                @Override
                public void onFailure(Throwable error, String from) {
                    L.d(TAG, "upload: onFailure");
                }
            });
            request.post();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
