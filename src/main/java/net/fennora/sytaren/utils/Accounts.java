/*
 * Reads and writes the logged-in account in the private "share_data" preferences: token, user id,
 * nickname, avatar, level, credits, third-party bindings, and JSON-encoded maps under keys the
 * caller chooses. Getters return an empty string for missing values, and the token and user id
 * setters store null as an empty string. The save methods take their context from MainApplication
 * and commit with apply, which writes to disk in the background.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.httpapi.request.LoginResponseUser;
import net.fennora.sytaren.common.httpapi.response.AfterEntity;
import net.fennora.sytaren.common.httpapi.response.UserRewardInfo;

/**
 * 登录账号信息，保存在 "share_data" 偏好中，键与 HttpConstants 的用户信息键一致
 * （X-TOKEN、user_id、nick_name、avatar ...），ToastHttpCodeMessage.clearUserInfo 清除它们。
 */
public class Accounts {
    private static final String TAG = "Accounts";
    private static final String FILE_NAME = "share_data";
    private static final String KEY_TOKEN = "X-TOKEN";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NICK_NAME = "nick_name";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_INTEGRAL = "integral";
    /** 第三方账号字段 */
    private static final String[] THIRD_PARTY_KEYS = {"wechat_open_id", "qq_open_id", "open_id_360", "wechat_avatar", "qq_avatar", "avatar_360"};
    private static final Gson GSON = new Gson();

    /**
     * Every call resolves the same private preferences file, so any Context of the app works.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getToken(Context context) {
        return sp(context).getString(KEY_TOKEN, "");
    }

    public static void setToken(Context context, String token) {
        sp(context).edit().putString(KEY_TOKEN, token == null ? "" : token).apply();
    }

    public static String getUserId(Context context) {
        return sp(context).getString(KEY_USER_ID, "");
    }

    public static void putUserId(Context context, String userId) {
        sp(context).edit().putString(KEY_USER_ID, userId == null ? "" : userId).apply();
    }

    public static String getUserName(Context context) {
        return sp(context).getString(KEY_NICK_NAME, "");
    }

    public static String getUserAvatar(Context context) {
        return sp(context).getString(KEY_AVATAR, "");
    }

    /**
     * 保存登录用户的 id、昵称和头像
     */
    public static void saveUserInfo(LoginResponseUser user) {
        // A null user leaves everything stored untouched; null fields inside it likewise keep
        // their old values.
        if (user == null) {
            return;
        }
        SharedPreferences.Editor editor = sp(MainApplication.getInstance()).edit();
        putIfNotNull(editor, KEY_USER_ID, user.getUser_id());
        putIfNotNull(editor, KEY_NICK_NAME, user.getNick_name());
        putIfNotNull(editor, KEY_AVATAR, user.getAvatar());
        editor.apply();
    }

    /**
     * 保存第三方账号绑定信息（JSON 字段名与偏好键相同），null 清除
     */
    public static void saveUserThirdPartyInfo(Object thirdPartyInfo) {
        SharedPreferences.Editor editor = sp(MainApplication.getInstance()).edit();
        // Fields are matched by their JSON names. All six keys are written every time, so a
        // missing, null or non-primitive field, or a null argument, stores an empty string. For
        // example, an object holding only wechat_open_id "abc" stores "abc" there and empties the
        // other five.
        JsonElement tree = thirdPartyInfo == null ? null : GSON.toJsonTree(thirdPartyInfo);
        JsonObject object = tree != null && tree.isJsonObject() ? tree.getAsJsonObject() : new JsonObject();
        for (String key : THIRD_PARTY_KEYS) {
            JsonElement value = object.get(key);
            editor.putString(key, value != null && value.isJsonPrimitive() ? value.getAsString() : "");
        }
        editor.apply();
    }

    /**
     * Takes level and credits from the reward's "after" state; integral overrides the credits
     * when it is not negative.
     */
    public static void saveUserRewardInfo(UserRewardInfo rewardInfo, int integral) {
        SharedPreferences.Editor editor = sp(MainApplication.getInstance()).edit();
        AfterEntity after = rewardInfo == null ? null : rewardInfo.getAfter();
        if (after != null) {
            putIfNotNull(editor, KEY_LEVEL, after.getLevel());
            putIfNotNull(editor, KEY_INTEGRAL, after.getCredits());
        }
        // A negative integral keeps the credits from "after": with credits "120", integral 150
        // stores "150", while -1 stores "120".
        if (integral >= 0) {
            editor.putString(KEY_INTEGRAL, String.valueOf(integral));
        }
        editor.apply();
    }

    /**
     * Skips null values so the previously stored value stays.
     */
    private static void putIfNotNull(SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            editor.putString(key, value);
        }
    }

    public static LinkedHashMap<Integer, String> getMap(Context context, String key) {
        String json = sp(context).getString(key, "");
        LinkedHashMap<Integer, String> map = null;
        // An empty or unreadable stored value yields an empty map, never null; Gson turns the
        // JSON's string keys back into Integer keys.
        if (!json.isEmpty()) {
            try {
                map = GSON.fromJson(json, new TypeToken<LinkedHashMap<Integer, String>>() {
                }.getType());
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
        return map == null ? new LinkedHashMap<>() : map;
    }

    public static void saveMap(Context context, String key, LinkedHashMap<Integer, String> map) {
        // A null map is stored as an empty string, which getMap reads back as an empty map.
        sp(context).edit().putString(key, map == null ? "" : GSON.toJson(map)).apply();
    }
}
