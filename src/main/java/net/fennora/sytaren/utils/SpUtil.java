/*
 * Wraps Android SharedPreferences in static helpers that read and write typed values. Most keys
 * live in a private file named share_data. Channel, build flavor and speech engine settings live
 * in a second file, and control values in a third. The generic put stores String, Integer,
 * Boolean, Float and Long natively and stores any other value as its toString text. The typed
 * getters fall back to their default, or to an empty string for strings, when no Context is given.
 * Feature accessors are thin wrappers over these with fixed keys, some using MainApplication as
 * Context. Objects are stored as hex-encoded Java serialization, and string maps as JSON object
 * text.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * SharedPreferences封装类
 * <p>
 */

public class SpUtil {
    public static final String TAG = SpUtil.class.getSimpleName();
    /**
     * Name of a preferences file separate from share_data; channel, build flavor and speech engine
     * level are kept here, and clear() does not touch it.
     */
    public static final String CHANEL_FILE = "net.fennora.sytaren.chanel";
    public static String CurrentApp;

    /**
     * Returns the share_data file in private mode, or null without a Context; the typed getters
     * check for null and turn a missing Context into their default value.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
    }

    /**
     * Opens the same share_data file as getSharedPreferences; each call returns a fresh Editor, so
     * edits only take effect once that same editor is committed.
     */
    private static Editor getSharedPreferencesEditor(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        return sharedPreferences.edit();
    }

    // 不校验 key 是否为纯数字
    public static void putWithIntegerKey(Context context, String key, String value) {
        // Commits synchronously; a null Context silently drops the write.
        Editor editor = getSharedPreferencesEditor(context);
        if (editor != null) {
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Matches keys made only of decimal digits, such as "123"; put rejects these.
     */
    private static final Pattern playing_key_pattern = Pattern.compile("\\d+");
    private static final Pattern playing_value_pattern = Pattern.compile("\\d+===\\d+===\\d+");

    /**
     * The key check runs before the Context check, so a digit-only key throws AssertionError even
     * when the Context is null. The instanceof chain keeps supported types typed, so getInt can
     * read back an Integer. A Double such as 1.5 falls through to the else branch and is stored as
     * the string "1.5", which getFloat cannot read.
     */
    public static void put(Context context, String key, Object object) {
        if (playing_key_pattern.matcher(key).matches()) {
            throw new AssertionError("key must not integer value!");
        }
        Editor editor = getSharedPreferencesEditor(context);
        if (editor == null) {
            return;
        }
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object == null) {
            editor.putString(key, "");
        } else {
            editor.putString(key, object.toString());
        }
        // commit blocks until the write finishes, unlike the apply used by the channel-file
        // setters, which returns before the write reaches disk.
        editor.commit();
    }

    public static String getChannel(Context context) {
        // Both a null Context and a missing value give an empty string.
        if (null != context) {
            SharedPreferences prefs = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
            return prefs.getString("chanel", "");
        }
        return "";
    }

    public static void setChannel(Context context, String chanel) {
        if (null != context) {
            SharedPreferences prefs = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("chanel", chanel);
            // apply writes asynchronously; the in-memory value is visible to readers of this file
            // right away.
            editor.apply();
        }
    }

    public static void setEncodeQuality(EncodeQuality encodeQuality) {
        // Stores the enum's numeric type under "EncodeQuality" through put, with the application
        // instance as Context.
        put(MainApplication.getInstance(), "EncodeQuality", encodeQuality.type());
    }

    public static EncodeQuality getEncodeQuality() {
        // With nothing stored, the HIGH type is read and passed to convert.
        int quality = getInt(MainApplication.getInstance(), "EncodeQuality", EncodeQuality.HIGH.type());
        return EncodeQuality.convert(quality);
    }

    public static void setEcFps(EcFps ecFps) {
        put(MainApplication.getInstance(), "EcFps", ecFps.type());
    }

    public static EcFps getEcFps() {
        // With nothing stored, the MIDDLE type is read and passed to convert.
        int ecFps = getInt(MainApplication.getInstance(), "EcFps", EcFps.MIDDLE.type());
        return EcFps.convert(ecFps);
    }

    public static boolean isProjectQualityHigh() {
        // Defaults to true, so quality counts as high until setProjectQualityType stores false.
        return getBoolean(MainApplication.getInstance(), "ProjectQuality", true);
    }

    public static void setProjectQualityType(Context context, boolean isHigh) {
        put(context, "ProjectQuality", isHigh);
    }

    public static void setCarHuid(Context context, String huid) {
        put(context, "sp_car_huid", huid);
    }

    public static String getCarHuid(Context context) {
        return getString(context, "sp_car_huid", "");
    }

    public static boolean isDefaultLaunchVirtualMachine(Context context) {
        return getBoolean(context, "KEY_USING_VIRTUAL_MACHINE", false);
    }

    public static void setDefaultLaunchVirtualMachine(Context context, boolean isVirtual) {
        put(context, "KEY_USING_VIRTUAL_MACHINE", isVirtual);
    }

    public static String getControl(Context context, String key) {
        // Uses a third file, carcontrol_file. The Context is dereferenced directly here, so it
        // must not be null.
        SharedPreferences prefs = context.getSharedPreferences("carcontrol_file", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    public static void setControl(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("carcontrol_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        // Returns the default when the key is absent. Returns "" when the Context is null or the
        // result is null. So getString(ctx, k, null) on a missing key yields "", never null, and
        // getDeviceId passes null this way.
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        if (sharedPreferences != null) {
            String data = sharedPreferences.getString(key, defaultValue);
            if (data == null) {
                data = "";
            }
            return data;
        } else {
            return "";
        }
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // Returns the default for a null Context or a missing key. SharedPreferences throws
        // ClassCastException if the key holds another type, for example a value that put stored as
        // a String.
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        int data = defaultValue;
        if (sharedPreferences != null) {
            data = sharedPreferences.getInt(key, defaultValue);
        }
        return data;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        boolean data = defaultValue;
        if (sharedPreferences != null) {
            data = sharedPreferences.getBoolean(key, defaultValue);
        }
        return data;
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        float data = defaultValue;
        if (sharedPreferences != null) {
            data = sharedPreferences.getFloat(key, defaultValue);
        }
        return data;
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        long data = defaultValue;
        if (sharedPreferences != null) {
            data = sharedPreferences.getLong(key, defaultValue);
        }
        return data;
    }

    public static boolean isOnLogin(Context context) {
        // Counts as logged in only when a non-empty X-TOKEN string is stored; a null Context or an
        // empty token both give false.
        return context != null && !TextUtils.isEmpty(SpUtil.getString(context, "X-TOKEN", ""));
    }

    public static String getCityCode(Context context) {
        // Falls back to "010" for a null Context and for a missing key. An explicitly stored empty
        // string is returned as is, not replaced by the default.
        if (context != null) {
            return getString(context, "cityCode", "010");
        }
        return "010";
    }

    public static void remove(Context context, String key) {
        Editor editor = getSharedPreferencesEditor(context);
        if (editor != null) {
            editor.remove(key).commit();
        }
    }

    public static void clear(Context context) {
        // Empties only share_data; the channel and carcontrol files keep their entries.
        Editor editor = getSharedPreferencesEditor(context);
        if (editor != null) {
            editor.clear().commit();
        }
    }

    public static boolean contains(Context context, String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        if (sharedPreferences != null) {
            return sharedPreferences.contains(key);
        } else {
            return false;
        }
    }

    public static boolean getSpeechEngineHighLevel(Context context) {
        // Reads the channel file; the Context must not be null here.
        SharedPreferences prefs = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
        return prefs.getBoolean("speech_engine_high_level", false);
    }

    public static void setSpeechEngineHighLevel(Context context, boolean isHigh) {
        SharedPreferences prefs = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("speech_engine_high_level", isHigh);
        editor.apply();
    }

    public static String getBuildFlavor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
        String ret = prefs.getString("BuildFlavor", "");
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    public static void setBuildFlavor(Context context, String build) {
        SharedPreferences prefs = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BuildFlavor", build);
        editor.apply();
    }

    public static String getRSAPublicKey(Context context) {
        // Both keys are kept in share_data as strings and read back as "" when absent.
        return getString(context, "KEY_RSA_PUBLIC_KEY", "");
    }

    public static String getRSAPrivateKey(Context context) {
        return getString(context, "KEY_RSA_PRIVATE_KEY", "");
    }

    public static void putRSAPrivateKey(Context context, String privateKey) {
        put(context, "KEY_RSA_PRIVATE_KEY", privateKey);
    }

    public static void putRSAPublicKey(Context context, String publicKey) {
        put(context, "KEY_RSA_PUBLIC_KEY", publicKey);
    }

    /**
     * Serializes the object in memory, hex-encodes the bytes with bytesToHexString and commits the
     * text under key; readObject reverses these steps. The object graph must be Serializable.
     * Otherwise writeObject throws NotSerializableException, an IOException that is only logged,
     * and nothing is stored.
     */
    public static void saveObject(Context context, String key, Object object) {
        try {
            Editor editor = getSharedPreferencesEditor(context);
            // 将对象序列化为byte数组，并将其转成16进制
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            String objectStr = bytesToHexString(baos.toByteArray());
            editor.putString(key, objectStr);
            editor.commit();
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    /**
     * 保存map
     */
    public static synchronized void saveStringMap(Context context, final String key, final LinkedHashMap<String, String> map) {
        // Builds one JSON object from the entries and stores its text with put. The method is
        // synchronized on the class, as is getStringMap, so a save and a read of a map do not
        // interleave. A null map is stored as "", which getStringMap reads back as null.
        JSONObject jsonObject = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String cKey = entry.getKey();
                String value = entry.getValue();
                try {
                    // In org.json a null value removes the name instead of adding it, so entries
                    // with null values are not saved. A null key throws and is logged and skipped.
                    jsonObject.put(cKey, value);
                } catch (JSONException e) {
                    L.e(TAG, e);
                }
            }
            put(context, key, jsonObject.toString());
        } else {
            put(context, key, "");
        }
    }

    /**
     * 读取map
     */
    public static synchronized LinkedHashMap<String, String> getStringMap(Context context, String key) {
        // Returns null for a missing or empty value and for text that does not parse as a JSON
        // object. For "{}" JSONObject.names() returns null, and the loop's NullPointerException is
        // caught, so a saved empty map also reads back as null.
        String jsonString = getString(context, key, "");
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        LinkedHashMap<String, String> ret = new LinkedHashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray names = jsonObject.names();
            for (int i = 0; i < names.length(); i++) {
                String cKey = names.getString(i);
                String value = jsonObject.optString(cKey);
                ret.put(cKey, value);
            }
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
        return ret;
    }

    /**
     * Decodes the hex text written by saveObject and deserializes it; the caller must cast the
     * result. A missing key or empty text gives null. Any failure, including odd-length or non-hex
     * text for which StringToBytes returns null, is logged and also gives null.
     */
    public static Object readObject(Context context, String key) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(context);
            if (sharedPreferences.contains(key)) {
                String objectStr = sharedPreferences.getString(key, "");
                if (TextUtils.isEmpty(objectStr)) {
                    return null;
                }
                byte[] bytes = StringToBytes(objectStr);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                return ois.readObject();
            }
        } catch (StreamCorruptedException e) {
            L.e(TAG, e);
        } catch (IOException e) {
            L.e(TAG, e);
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;
    }

    // 将16进制String转为byte数组
    private static byte[] StringToBytes(String str) {
        // Uppercasing lets lowercase hex digits pass the A–F range check, and trim drops
        // surrounding whitespace. An odd length would leave half a byte, so it returns null.
        String temp = str.toUpperCase().trim();
        if (temp.length() % 2 != 0) {
            return null;
        }
        byte[] b = new byte[temp.length() / 2];
        // Each pass consumes two characters, because i advances once inside the body and once in
        // the loop header. After the inner increment i is odd, and i / 2 is the index of the pair.
        // For "0AFF": 0*16+10 stores b[0]=10, then 15*16+15=255 stores b[1]=(byte)-1.
        for (int i = 0; i < temp.length(); i++) {
            int h = temp.charAt(i);
            // These ranges are the character codes of '0'–'9' and 'A'–'F'; any other character
            // rejects the whole input with null.
            if (h >= 48 && h <= 57) {
                h = h - 48;
            } else if (h >= 65 && h <= 70) {
                h = h - 65 + 10;
            } else {
                return null;
            }
            h = h * 16;
            i++;
            int l = temp.charAt(i);
            if (l >= 48 && l <= 57) {
                l = l - 48;
            } else if (l >= 65 && l <= 70) {
                l = l - 65 + 10;
            } else {
                return null;
            }
            b[i / 2] = (byte) (h + l);
        }
        return b;
    }

    // 将byte数组转成16进制String
    private static String bytesToHexString(byte[] src) {
        // A null array gives null and an empty one gives "", so the loop below always has at least
        // one byte.
        if (src == null) {
            return null;
        } else if (src.length == 0) {
            return "";
        }
        // The initial capacity is one char per byte; the buffer grows to the two chars per byte
        // actually appended.
        StringBuffer stringBuilder = new StringBuffer(src.length);
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps a negative byte such as -1 to 255, giving "ff" instead of a
            // sign-extended value. A one-digit result such as "a" for 10 gets a leading 0, so {10,
            // -1} becomes "0AFF".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            hv = hv.toUpperCase();
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public static boolean isHardCoded(Context context) {
        return CodecTypeUtil.isHardCoded(context);
    }

    public static void setHardCoded(Context context, boolean isHard) {
        CodecTypeUtil.setHardCoded(context, isHard);
    }

    /**
     * Looks up Editor.apply once by reflection when the class is initialized. apply(editor)
     * invokes it when found and falls back to commit when it is absent or the reflective call
     * throws, so the edits are written either way.
     */
    private static class SharedPreferencesCompat {
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class clz = Editor.class;
                return clz.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }

            return null;
        }

        public static void apply(Editor editor) {
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            editor.commit();
        }
    }

    public static boolean supportGame(Context context) {
        return supportGame(context, false);
    }

    public static boolean supportGame(Context context, boolean defaultValue) {
        // Without a stored value the caller's default is returned; the one-argument overload
        // passes false.
        return getBoolean(context, "sp_show_game_1", defaultValue);
    }

    public static void setSupportGame(Context context, boolean support) {
        put(context, "sp_show_game_1", support);
    }


    /**
     * The flavor flag from BuildConfigBridge picks one of two keys, so the two build variants keep
     * separate values in share_data. The put, get and remove accessors for support function all go
     * through here, so they agree on the key.
     */
    private static String getSupportFunctionKey() {
        if (BuildConfigBridge.getImpl().isFord()) {
            return "support_function_ford";
        }
        return "support_function";
    }

    /**
     * Same key selection as getSupportFunctionKey, used by every support-connect accessor.
     */
    private static String getSupportConnectKey() {
        if (BuildConfigBridge.getImpl().isFord()) {
            return "KEY_RECORD_SUPPORT_CONNECT_FORD";
        }
        return "KEY_RECORD_SUPPORT_CONNECT";
    }

    public static void putSupportFunction(int function) {
        put(MainApplication.getInstance(), getSupportFunctionKey(), function);
    }

    public static int getSupportFunction(int defaultFunction) {
        return getInt(MainApplication.getInstance(), getSupportFunctionKey(), defaultFunction);
    }

    public static void removeSupportConnect() {
        remove(MainApplication.getInstance(), getSupportConnectKey());
    }

    public static void removeSupportFunction() {
        remove(MainApplication.getInstance(), getSupportFunctionKey());
    }

    public static void putSupportConnect(int connect) {
        put(MainApplication.getInstance(), getSupportConnectKey(), connect);
    }

    public static int getSupportConnect(int defaultConnect) {
        return getInt(MainApplication.getInstance(), getSupportConnectKey(), defaultConnect);
    }

    public static boolean showSplashUserAgree(Context context) {
        // Returns true until setSplashUserAgree stores false.
        return getBoolean(context, "key_splash_user_agree", true);
    }

    public static void setSplashUserAgree(Context context, boolean need) {
        put(context, "key_splash_user_agree", need);
    }

    /**
     * Builds "<channel>.<HUID>" from the client info returned by PXCService and stores that
     * channel in the channel file, so the fallback branch can use it later. Without client info it
     * joins the stored channel with SP_KEY_HUID. Because getString turns a missing value into "",
     * a device with nothing stored yields just ".".
     */
    public static String getDeviceId() {
        ECP_C2P_CLIENT_INFO clientInfo = PXCService
                .getInstance(MainApplication.getInstance())
                .getPXCForCar()
                .getClientInfo();
        String deviceId;
        if (clientInfo != null) {
            setChannel(MainApplication.getInstance(), clientInfo.getChannel());
            deviceId = clientInfo.getChannel() + "." + clientInfo.getHUID();
        } else {
            deviceId = SpUtil.getChannel(MainApplication.getInstance()) + "." + SpUtil.getString(MainApplication.getInstance(), "SP_KEY_HUID", null);
        }
        return deviceId;
    }
}
