/*
 * Gates group features on two checks: a non-empty talkie project in the SDK config and NaviBridge
 * reporting Baidu as enabled. When either check fails, each action only logs an error. Login sends
 * the credentials through GroupManagerBridge; on success it saves the returned user as JSON in
 * shared preferences under LOGIN_USER, opens the group view and reports success. getGroupUser and
 * needLogin read that same entry, and a successful logout clears it to an empty string. Results go
 * to the EcGroupCallback held by EcManager, which is fetched when each response arrives, so
 * nothing is reported if it is null at that moment.
 */
package net.fennora.sytaren.ec.group;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.mideto.group.bean.ErrorResponse;
import com.mideto.group.bean.GroupUser;
import com.mideto.group.bean.http.LoginRequest;
import com.mideto.group.bean.http.LoginResponse;
import com.mideto.group.bean.http.LoginUser;
import com.mideto.group.bean.http.LogoutResponse;
import com.mideto.group.callback.ResponseCallback;
import com.google.gson.Gson;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.group.GroupAppLication;
import net.fennora.sytaren.group.GroupManagerBridge;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class EcGroups implements IEcGroups {
    /**
     * Shared-preferences key for the logged-in user's JSON. An empty or absent value means no user
     * is stored.
     */
    public static final String LOGIN_USER = "LOGIN_USER";

    @Override
    public void toGroupView(Activity activity) {
        // On success this passes DIRECT_START set to ec_group in the intent handed to
        // EcManager.toEcActivity.
        if (!TextUtils.isEmpty(KeyConfig.sdkConfig().getTalkieProject()) && NaviBridge.getImpl().enableBaidu()) {
            Intent intent = new Intent();
            intent.putExtra("DIRECT_START", "ec_group");
            EcManager.getManager().toEcActivity(activity, intent);
        }else {
            L.e("EcGroups", "not support group");
        }
    }

    @Override
    public GroupUser getGroupUser() {
        // Returns null when the entry is missing or empty. Otherwise it parses the stored JSON
        // with a new Gson on each call, so every call returns a fresh object.
        String groupUser = SpUtil.getString(MainApplication.getInstance(), LOGIN_USER, "");
        if (TextUtils.isEmpty(groupUser)) {
            return null;
        }
        return new Gson().fromJson(groupUser, GroupUser.class);
    }

    @Override
    public boolean isInitGroup() {
        return  GroupAppLication.isInit;
    }

    @Override
    public void login(String account, String password, String reportData, Activity activity) {
        if (NaviBridge.getImpl().enableBaidu() && !TextUtils.isEmpty(KeyConfig.sdkConfig().getTalkieProject())) {
            // The credentials and reportData are wrapped in a LoginUser and sent together with the
            // fixed string caibit.
            GroupManagerBridge.getInstance().login(new LoginRequest(new LoginUser(account, password, reportData), "caibit"), new ResponseCallback<LoginResponse>() {
                @Override
                public void onFailure(ErrorResponse errorResponse) {
                    L.d("EcGroups", "onFailure:" + errorResponse);
                    EcGroupCallback callback = EcManager.getManager().getEcGroupCallback();
                    if (callback != null) {
                        callback.loginResponseCallBack(errorResponse.getCode(), errorResponse.getMessage());
                    }
                }

                @Override
                public void onResponse(LoginResponse loginResponse) {
                    L.d("EcGroups", "loginResponse:" + loginResponse);
                    // The response is handed to the bridge even when it or its user is null. Only
                    // a non-null user overwrites the stored entry, so any previously saved user
                    // stays in place otherwise.
                    GroupManagerBridge.getInstance().setLoginResponse(loginResponse);
                    EcGroupCallback callback = EcManager.getManager().getEcGroupCallback();
                    if (loginResponse!=null&&loginResponse.user!=null){
                        SpUtil.put(MainApplication.getInstance(), LOGIN_USER,
                                GsonUtils.toJson(loginResponse.user));
                    }
                    // toGroupView re-checks the same gate before opening the view with the
                    // activity passed to login. Only after that is success reported as code 200.
                    toGroupView(activity);
                    if (callback != null) {
                        callback.loginResponseCallBack(200, "success");
                    }
                }
            });
        }else {
            L.e("EcGroups", "not support group");
        }
    }

    @Override
    public void logout() {
        if (!TextUtils.isEmpty(KeyConfig.sdkConfig().getTalkieProject()) && NaviBridge.getImpl().enableBaidu()) {
            GroupManagerBridge.getInstance().logout(new ResponseCallback<LogoutResponse>() {
                @Override
                public void onFailure(ErrorResponse errorResponse) {
                    EcGroupCallback callback = EcManager.getManager().getEcGroupCallback();
                    if (callback != null) {
                        callback.logoutResponseCallBackError(errorResponse.getCode(), errorResponse.getMessage());
                    }
                }

                @Override
                public void onResponse(LogoutResponse logoutResponse) {
                    // Clearing the entry to an empty string makes needLogin return true and
                    // getGroupUser return null.
                    SpUtil.put(MainApplication.getInstance(), LOGIN_USER,
                            "");
                    EcGroupCallback callback = EcManager.getManager().getEcGroupCallback();
                    GroupManagerBridge.getInstance().groupDisconnect();
                    if (callback != null) {
                        // Success goes through the same method as failure, so the receiver tells
                        // the two apart by code 200.
                        callback.logoutResponseCallBackError(200, "success");
                    }
                }
            });
        }else {
            L.e("EcGroups", "not support group");
        }
    }

    @Override
    public boolean needLogin() {
        // Missing and empty entries both count as logged out, because the read defaults to the
        // empty string.
        if (TextUtils.isEmpty(SpUtil.getString(MainApplication.getInstance(), LOGIN_USER, ""))) {
            return true;
        }
        return false;
    }

}
