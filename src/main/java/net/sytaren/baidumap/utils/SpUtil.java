/*
 * Persists app settings and small objects in the app's private SharedPreferences: a general file
 * holds most values, and a separate file holds the channel, build flavor and speech-engine flag.
 * Typed getters return the caller's default, or "" for strings, when no store can be opened.
 * Strings, JSON maps, serialized objects and PNG bitmaps are all stored as string values: maps as
 * JSON, objects as uppercase hex of Java serialization, and bitmaps as Base64. Each save pairs
 * with its own reader, so a value must be read back by the method matching how it was written.
 */
package net.sytaren.baidumap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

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

import net.fennora.sytaren.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpUtil {

    public static final String TAG = "SpUtil";
    private static final String FILE_NAME = "share_data";
    public static final String CHANEL_FILE = "net.fennora.sytaren.chanel";

    private static final String CARCONTROL_FILE = "carcontrol_file";
    /**
     * Patterns for keys shaped like digits-dash-digits and for all-digit keys; the all-digit one
     * guards the put method.
     */
    private static final Pattern key_pattern = Pattern.compile("\\d+-\\d+");
    private static final Pattern playing_key_pattern = Pattern.compile("\\d+");
    private static final Pattern value_pattern = Pattern.compile("\\d+===\\d+===\\d+");
    private static final String SPLITTER = "===";
    public static String CurrentApp;

    private static final String SP_KEY_TOKEN = "token";
    private static final String SP_KEY_USER_ID = "user_id";
    private static final String SP_PLAYING_ALBUM = "SP_PLAYING_ALBUM";

    private static final String SP_SPEECH_ENGINE_HIGH_LEVEL = "speech_engine_high_level";

    private static final String SP_SUPPORT_FUNCTION = "support_function";
    private static final String SP_SUPPORT_FUNCTION_FORD = "support_function_ford";
    private static final String KEY_RECORD_SUPPORT_CONNECT = "KEY_RECORD_SUPPORT_CONNECT";
    private static final String KEY_RECORD_SUPPORT_CONNECT_FORD = "KEY_RECORD_SUPPORT_CONNECT_FORD";

    private static final String KEY_BUILD_FLAVOR = "BuildFlavor";


    /**
     * 获取SharedPreferences
     *
     * @param context
     * @return
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        // A null context yields a null store, which every caller treats as "nothing stored" rather
        // than failing.
        if (null == context) return null;
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取SharedPreferences
     *
     * @param context
     * @return
     */
    private static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        if (null == context) return null;
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
    }

    /**
     * Unlike put, this writes the key without checking it against the all-digit pattern, so it is
     * the route for numeric keys such as "42".
     */
    public static void putWithIntegerKey(Context context, String key, String values) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        if (null != editor) {
            editor.putString(key, values);
            editor.commit();
        }
    }

    public static void put(Context mContext, String key, Object object) {
        // A key made only of digits, for example "123", is rejected with an AssertionError before
        // anything is written; "a123" passes.
        if (playing_key_pattern.matcher(key).matches()) {
            throw new AssertionError("key must not integer value!");
        }
        SharedPreferences.Editor editor = getSharedPreferencesEditor(mContext);
        if (null == editor) return;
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
        } else if (null == object) {
            editor.putString(key, "");
        } else {
            editor.putString(key, object.toString());
        }
        // commit writes synchronously, so the value is on disk when this method returns.
        editor.commit();
    }

    public static String getChannel(Context context) {
        String channel = "";
        if (null != context) {
            // The channel is kept apart from the general file, so clear() leaves it in place.
            SharedPreferences sp = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
            channel = sp.getString("chanel", "");
        }
        return channel;
    }

    public static void setChannel(Context context, String value) {
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("chanel", value);
            editor.apply();
        }
    }

    public static String getString(Context mContext, String key, String defaultObject) {
        // With a null context the result is "", not defaultObject; with a store, a stored or
        // default null also becomes "".
        String value = "";
        SharedPreferences sp = getSharedPreferences(mContext);
        if (sp != null) {
            value = sp.getString(key, defaultObject);
            if (value == null) {
                value = "";
            }
        }
        return value;
    }

    public static int getInt(Context context, String key, int defaultObject) {
        int val = defaultObject;
        SharedPreferences sp = getSharedPreferences(context);
        if (sp != null) {
            val = sp.getInt(key, defaultObject);
        }
        return val;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultObject) {
        boolean val = defaultObject;
        SharedPreferences sp = getSharedPreferences(context);
        if (sp != null) {
            val = sp.getBoolean(key, defaultObject);
        }
        return val;
    }

    public static float getFloat(Context context, String key, float defaultObject) {
        float val = defaultObject;
        SharedPreferences sp = getSharedPreferences(context);
        if (sp != null) {
            val = sp.getFloat(key, defaultObject);
        }
        return val;
    }

    public static long getLong(Context context, String key, long defaultObject) {
        long val = defaultObject;
        SharedPreferences sp = getSharedPreferences(context);
        if (sp != null) {
            val = sp.getLong(key, defaultObject);
        }
        return val;
    }


    public static boolean isOnLogin(Context mContext) {
        if (null != mContext) {
            // Logged-in means a non-empty string is stored under "X-TOKEN"; a missing key or a
            // null context both give false.
            return !TextUtils.isEmpty(getString(mContext, "X-TOKEN", ""));
        }
        return false;
    }

    public static String getCityCode(Context mContext) {
        if (null != mContext) {
            return getString(mContext, "cityCode", "010");
        }
        return "010";
    }

    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        if (null != editor) {
            editor.remove(key).commit();
        }
    }

    public static void clear(Context context) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        if (null != editor) {
            // Empties only the general file; values in the channel file survive.
            editor.clear().commit();
        }
    }


    public static boolean contains(Context context, String key) {
        SharedPreferences sp = getSharedPreferences(context);
        if (null != sp) {
            return sp.contains(key);
        }
        return false;
    }

    public static boolean getSpeechEngineHighLevel(Context context) {
        // Unlike the general getters, these channel-file accessors call the context directly, so
        // they require a non-null context.
        SharedPreferences sp = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
        boolean value = sp.getBoolean(SP_SPEECH_ENGINE_HIGH_LEVEL, false);
        return value;
    }

    public static void setSpeechEngineHighLevel(Context mContext, boolean value) {
        SharedPreferences sp = mContext.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SP_SPEECH_ENGINE_HIGH_LEVEL, value);
        // apply writes asynchronously, so the change is visible in memory at once but may reach
        // disk later.
        editor.apply();
    }

    public static String getBuildFlavor(Context context) {
        String channel = "";
        SharedPreferences sp = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
        channel = sp.getString(KEY_BUILD_FLAVOR, "");
        if (null == channel) {
            return "";
        }
        return channel;
    }

    public static void setBuildFlavor(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(CHANEL_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_BUILD_FLAVOR, value);
        editor.apply();
    }


    /**
     * Resolves Editor.apply by reflection once, when the class is first used, and keeps the result
     * in sApplyMethod.
     */
    private static class SharedPreferencesCompat {
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException ignored) {
            }
            return null;
        }

        /**
         * Invokes apply when it was found; if the lookup failed or the call throws, the exceptions
         * are swallowed and the edit is committed synchronously instead.
         */
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
            editor.commit();
        }
    }


    /**
     * 读RSA公钥串
     *
     * @param mContext
     * @return
     */
    public static String getRSAPublicKey(Context mContext) {

        // Stored through the general file, so clear() removes it along with the other general
        // values.
        return getString(mContext, "KEY_RSA_PUBLIC_KEY", "");
    }

    /**
     * 读RSA私钥串
     *
     * @param mContext
     * @return
     */
    public static String getRSAPrivateKey(Context mContext) {
        return getString(mContext, "KEY_RSA_PRIVATE_KEY", "");
    }

    /**
     * 存储RSA私钥
     *
     * @param mContext
     * @param strKey
     */
    public static void putRSAPrivateKey(Context mContext, String strKey) {
        put(mContext, "KEY_RSA_PRIVATE_KEY", strKey);
    }

    /**
     * 存储RSA公钥
     *
     * @param mContext
     * @param strKey
     */
    public static void putRSAPublicKey(Context mContext, String strKey) {
        put(mContext, "KEY_RSA_PUBLIC_KEY", strKey);
    }

    /**
     * 保存Object
     *
     * @param object
     * @param key
     */
    public static void saveObject(Context context, String key,
                                  Object object) {
        // 创建字节输出流
        ByteArrayOutputStream baos;
        try {
            SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
            baos = new ByteArrayOutputStream();
            // 创建字节对象输出流
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // 然后通过writeObject方法将对象写入
            oos.writeObject(object);
            // Serialized bytes become two uppercase hex digits each, so the stored string is twice
            // the byte count long.
            String objectVal = bytesToHexString(baos.toByteArray());
            editor.putString(key, objectVal);
            editor.commit();
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    /**
     * Synchronized on the class, so a save and a getStringMap never interleave.
     */
    public static synchronized void saveStringMap(Context context, String key, LinkedHashMap<String, String> linkedHashMap) {
        JSONObject jsonObject = new JSONObject();
        if (linkedHashMap != null) {
            for (Map.Entry<String, String> entry : linkedHashMap.entrySet()) {
                String entryKey = entry.getKey();
                String entryVal = entry.getValue();
                try {
                    // A null key makes put throw and is logged and skipped; a null value removes
                    // the key from the JSON, so that entry is dropped.
                    jsonObject.put(entryKey, entryVal);
                } catch (JSONException e) {
                    L.e(TAG, e);
                }
            }
            put(context, key, jsonObject.toString());
        } else {
            // A null map is stored as "", which getStringMap reads back as null.
            put(context, key, "");
        }
    }

    public static synchronized LinkedHashMap<String, String> getStringMap(Context context, String key) {
        String jsonString = getString(context, key, "");
        // An absent or empty value returns null, not an empty map.
        if (TextUtils.isEmpty(jsonString)) return null;
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(jsonString);
            JSONArray nameArray = object.names();
            // An empty JSON object has no names, so names() is null, the length call throws, and
            // the catch below returns null; an empty saved map therefore reads back as null.
            for (int i = 0; i < nameArray.length(); i++) {
                String key1 = nameArray.getString(i);
                // optString returns each value as text; values read back are always strings.
                String val1 = object.optString(key1);
                map.put(key1, val1);
            }
            return map;
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return null;
    }

    /**
     * 读取保存的对象
     *
     * @param key
     * @return
     */
    public static Object readObject(Context context, String key) {
        Object obj = null;
        try {
            SharedPreferences sp = getSharedPreferences(context);
            // A missing key skips decoding and returns null.
            if (sp.contains(key)) {
                String objectVal = sp.getString(key, "");
                if (TextUtils.isEmpty(objectVal)) {
                    return obj;
                }
                // Invalid hex makes this null, the stream constructor then throws, and the
                // catch-all logs it and returns null.
                byte[] buffer = StringToBytes(objectVal);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                ObjectInputStream ois;
                ois = new ObjectInputStream(bais);
                // The stored value must come from saveObject; any other string is not valid
                // serialized data and ends in a logged exception.
                obj = ois.readObject();
            }
        } catch (StreamCorruptedException e) {
            L.e(TAG, e);
        } catch (IOException e) {
            L.e(TAG, e);
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return obj;
    }

    public static void saveBitmap(Context context, String key, Bitmap bitmap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // Routed through put, so the key must not be all digits.
            put(context, key, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    public static Bitmap getBitmap(Context context, String key) {
        String encodingBitmap = getString(context, key, "");
        if (!TextUtils.isEmpty(encodingBitmap)) {
            byte[] imageByteArray = Base64.decode(encodingBitmap, Base64.DEFAULT);
            // Returns null when the decoded bytes are not an image BitmapFactory can read.
            return BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
        }
        return null;
    }


    /**
     * Hex to bytes, the reverse of bytesToHexString; input is uppercased and trimmed first, so
     * lowercase digits are accepted. An odd length or any non-hex character returns null.
     */
    private static byte[] StringToBytes(String val) {
        String val_up = val.toUpperCase().trim();
        if (val_up.length() % 2 != 0) return null;
        byte[] bao = new byte[val_up.length() / 2];
        for (int i = 0; i < val_up.length(); i++) {
            byte val_byte = 0;
            char tempch = val_up.charAt(i);
            if (tempch >= '0' && tempch <= '9') {
                // Subtracting 0x30 maps '0'..'9' to 0..9, and subtracting 55 below maps 'A'..'F'
                // to 10..15.
                val_byte = (byte) (tempch - 0x30);
            } else if (tempch >= 'A' && tempch <= 'F') {
                val_byte = (byte) (tempch - 55);
            } else {
                return null;
            }
            // The first digit is the high nibble: for "9C", 9 * 16 = 144 wraps to -112 in a byte,
            // then adding 12 gives -100, which is the byte 0x9C.
            val_byte = (byte) (val_byte * 16);
            // The extra increment consumes the second digit of the pair, so the loop advances two
            // characters per byte.
            i++;
            tempch = val_up.charAt(i);
            if (tempch >= '0' && tempch <= '9') {
                val_byte += tempch - 0x30;
            } else if (tempch >= 'A' && tempch <= 'F') {
                val_byte += tempch - 55;
            } else {
                return null;
            }
            // i now points at the odd second digit, so i / 2 is the pair's index: for i = 1 the
            // byte goes to index 0.
            bao[i / 2] = val_byte;
        }
        return bao;
    }

    private static String bytesToHexString(byte[] byte_val) {
        if (byte_val == null)
            return null;
        if (byte_val.length == 0)
            return "";
        // The initial capacity is only a hint; the buffer grows to hold two characters per byte.
        StringBuffer sb = new StringBuffer(byte_val.length);
        String strHex;
        int i;
        for (i = 0; i < byte_val.length; i++) {
            // Masking with 0xFF reads the byte as unsigned, so -1 becomes 255 and prints as "ff".
            strHex = Integer.toHexString(byte_val[i] & 0xFF);
            if (strHex.length() < 2)
                sb.append(0);
            sb.append(strHex.toUpperCase());
        }
        return sb.toString();
    }
}
