package net.fennora.sytaren.system.model.imodel.impl;

import android.content.Context;
import android.text.TextUtils;

import net.fennora.sytaren.system.view.sub_inter.ILoginView;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 360 account login. The 360 sign-in service is not part of this build (Login360AccountActivity
 * answers no token), so a token only comes from an earlier sign-in and the login then fails.
 */
public class Login360AccountModel {
    private static final String KEY_TOKEN = "login_360_access_token";
    private final Context context;
    private final ILoginView view;

    public Login360AccountModel(Context context, ILoginView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Returns null when no token is stored; an empty stored string counts as none.
     */
    public String loadAccessToken() {
        String token = SpUtil.getString(context, KEY_TOKEN, "");
        return TextUtils.isEmpty(token) ? null : token;
    }

    public void on360AccessToken(String accessToken) {
        // An empty token fails the login at once and leaves the store untouched.
        if (TextUtils.isEmpty(accessToken)) {
            view.loginResult(false);
            return;
        }
        // The token is stored before the user id is asked for.
        SpUtil.put(context, KEY_TOKEN, accessToken);
        getUserIdAsync(accessToken);
    }

    /**
     * Asking 360 for the user id needs its sign-in service; without it the stored token is dropped
     * and the login reported as failed.
     */
    public void getUserIdAsync(String accessToken) {
        L.d("Login360AccountModel", "no 360 sign-in service for token");
        // Dropping the token makes loadAccessToken() answer null next time.
        SpUtil.remove(context, KEY_TOKEN);
        view.loginResult(false);
    }
}
