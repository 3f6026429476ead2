/*
 * Thin wrappers around one shared Gson instance. Each parsing method returns null for null or
 * empty input and for any exception thrown while parsing. toJson has no such guard. The list and
 * map helpers build a generic Type and go through fromJson(String, Type).
 */
package net.fennora.sytaren.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * JSON 工具：解析失败或输入为空时返回 null
 */
public class GsonUtils {
    private static final String TAG = "GsonUtils";
    /**
     * Gson instances can be shared across threads, so the class builds only one.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
    }

    public static <T> T fromJson(JsonElement json, Class<T> clazz) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
    }

    public static <T> T fromJson(String json, Type type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
    }

    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        // TypeToken.getParameterized builds List of clazz at runtime, e.g. List<User> for
        // User.class, since a class literal alone has no element type.
        return fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }

    public static <T> List<T> parseArray(String json, Type listType) {
        return fromJson(json, listType);
    }

    public static JsonArray parseStringAsJsonArray(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Throws for malformed text or for a root that is not an array, such as an object; the
            // catch turns either case into null.
            return JsonParser.parseString(json).getAsJsonArray();
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        }
    }

    public static Map<String, String> parseMap(String json) {
        // The anonymous TypeToken subclass captures Map<String, String> so that Gson produces
        // string values.
        return fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
    }
}
