/*
 * Changes one profile field on the server by posting the body {"key": key, "value": value} to
 * "edit-user-info". Each response's profile is stored locally before the subscriber sees it.
 * saveUserInfo is package-visible and static, so other models in the package can store a profile
 * the same way.
 */
package net.fennora.sytaren.system.model.imodel.impl;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Observable;

import net.fennora.sytaren.common.httpapi.response.EditUserInfoResponse;
import net.fennora.sytaren.common.httpapi.response.UserInfoBean;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Changes one field of the user's profile ("nick_name", "avatar", "sign", "gender", "birth_year",
 * "my_car" ...) on the account server and keeps the answer's profile.
 */
public class EditUserInfoModel {
    private final Context context;

    public EditUserInfoModel(Context context) {
        // Keeps the application context where there is one, so the model does not hold an
        // Activity; otherwise it falls back to the given context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Observable<EditUserInfoResponse> getEditUserInfoResponse(String key, String value) {
        JSONObject body = new JSONObject();
        try {
            body.put("key", key);
            body.put("value", value);
        } catch (JSONException e) {
            // A JSON failure (for example a null key) becomes an error Observable, so callers get
            // it on their error path instead of as a thrown exception.
            return Observable.error(e);
        }
        // doOnNext stores the profile before the subscriber's onNext runs, so the personal pages
        // already read the new values.
        return new SystemApi<>("edit-user-info", EditUserInfoResponse.class).request(body)
                .doOnNext(response -> saveUserInfo(context, response.getUser_info()));
    }

    /**
     * Keeps the profile under the keys the personal pages read.
     */
    static void saveUserInfo(Context context, UserInfoBean user) {
        if (user == null) {
            return;
        }
        // The user id goes through Accounts and only when present; the other fields go to SpUtil.
        if (user.getUser_id() != null) Accounts.putUserId(context, user.getUser_id());
        put(context, "nick_name", user.getNick_name());
        put(context, "avatar", user.getUser_avatar());
        put(context, "gender", user.getGender());
        put(context, "birth_year", user.getBirth_year());
        // Stored under "PHONE", unlike the lower-case keys around it; readers must use the same
        // spelling.
        put(context, "PHONE", user.getPhone_num());
        put(context, "my_car", user.getMy_car());
        put(context, "level", user.getLevel());
        put(context, "integral", user.getIntegral());
        put(context, "sign", user.getPersonalized_signature());
    }

    private static void put(Context context, String key, String value) {
        // Null fields are skipped and the old stored value stays; an empty string does overwrite
        // it.
        if (value != null) {
            SpUtil.put(context, key, value);
        }
    }
}
