/*
 * Wraps the account server's login calls as Observables: a code request through SystemApi "sms", a
 * countdown for the resend button, and phone or third-party logins through "login" and
 * "talk-login". Both login calls share one volatile requesting flag, which isRequesting reports.
 * The flag is raised on subscribe and lowered when the call ends. The save methods do their work
 * only when subscribed, writing the returned token and user data through Accounts and
 * EditUserInfoModel. A failed code request tells the counter listener to resume.
 */
package net.fennora.sytaren.system.model.imodel.impl;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.httpapi.request.LoginRequest;
import net.fennora.sytaren.common.httpapi.request.LoginTalkRequest;
import net.fennora.sytaren.common.httpapi.request.SmsRequest;
import net.fennora.sytaren.common.httpapi.response.LoginResponse;
import net.fennora.sytaren.common.httpapi.response.LoginResponseOnSdk;
import net.fennora.sytaren.common.httpapi.response.SmsResponse;
import net.fennora.sytaren.system.model.imodel.ILoginFragmentModel;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;

/**
 * Login calls to the maker's account server: "sms" sends the code, "login" and "talk-login" turn
 * a phone number with its code (or a third-party account) into a token, which is kept with the
 * user's data.
 */
public class LoginFragmentModel implements ILoginFragmentModel {
    private static final String TAG = "LoginFragmentModel";
    private static final int COUNT_DOWN_SECONDS = 60;

    /**
     * Told when the running code countdown should be stopped (a new code may be asked for).
     */
    public interface ICounterListener {
        void resumeCounter();
    }

    private final Context context;
    /**
     * Optional; it is read when a code request fails, so a listener set after subscribing is still
     * told.
     */
    private ICounterListener counterListener;
    private volatile boolean requesting = false;

    public LoginFragmentModel(Context context) {
        // Keeps the application context when there is one, so the model does not hold on to a
        // passed Activity; the save methods use this context later.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setICounterListener(ICounterListener listener) {
        this.counterListener = listener;
    }

    @Override
    public Observable<SmsResponse> getSmsResponse(SmsRequest request) {
        return new SystemApi<>("sms", SmsResponse.class).request(request)
                .doOnError(e -> {
                    // Only failures reset the counter; a successful answer leaves the running
                    // countdown alone.
                    if (counterListener != null) counterListener.resumeCounter();
                });
    }

    @Override
    public Observable<Long> getCountDown() {
        // The first tick comes at once and take(61) yields 0, 1, ... 60, ending 60 seconds later;
        // interval ticks on RxJava's computation scheduler, so the values are moved to the main
        // thread for the view.
        return Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(COUNT_DOWN_SECONDS + 1)
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<LoginResponse> getLoginResponse(LoginRequest request) {
        return new SystemApi<>("login", LoginResponse.class).request(request)
                .doOnSubscribe(d -> requesting = true)
                .doFinally(() -> requesting = false);
    }

    @Override
    public Observable<LoginResponseOnSdk> getLoginResponseOnSdk(LoginTalkRequest request) {
        return new SystemApi<>("talk-login", LoginResponseOnSdk.class).request(request)
                .doOnSubscribe(d -> requesting = true)
                .doFinally(() -> requesting = false);
    }

    @Override
    public Observable<Boolean> saveLoginResponse(LoginResponse response) {
        return Observable.fromCallable(() -> {
            // A missing or empty token emits false and writes nothing, which leaves any earlier
            // login in place.
            if (response == null || response.getToken() == null || response.getToken().isEmpty()) {
                return false;
            }
            // The token is stored before the user info; the log line then reads the user id back
            // from Accounts.
            Accounts.setToken(context, response.getToken());
            EditUserInfoModel.saveUserInfo(context, response.getUser_info());
            L.d(TAG, "login saved for user " + Accounts.getUserId(context));
            return true;
        });
    }

    @Override
    public Observable<Boolean> saveLoginResponseOnSdk(LoginResponseOnSdk response) {
        return Observable.fromCallable(() -> {
            if (response == null || response.getToken() == null || response.getToken().isEmpty()) {
                return false;
            }
            Accounts.setToken(context, response.getToken());
            // Without a user object only the token is stored, and the result is still true.
            if (response.getUser() != null) {
                Accounts.putUserId(context, response.getUser().getUser_id());
                Accounts.saveUserInfo(response.getUser());
            }
            return true;
        });
    }

    @Override
    public Observable<LoginRequest> onComplete(SharePlatform platform, int action, Map<String, String> data) {
        return Observable.fromCallable(() -> {
            LoginRequest request = new LoginRequest();
            // Only platform picks the login type: WEIXIN becomes "WECHAT", QQ becomes "QQ", and
            // any other value its String.valueOf text, e.g. "null" for a null platform.
            request.setLogin_type(platform == SharePlatform.WEIXIN ? "WECHAT" : platform == SharePlatform.QQ ? "QQ" : String.valueOf(platform));
            return request;
        });
    }

    @Override
    public boolean isRequesting() {
        return requesting;
    }
}
