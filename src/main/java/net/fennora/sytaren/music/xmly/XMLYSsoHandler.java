/*
 * Runs the Ximalaya login. It calls the authorize endpoint through XMLYManager on an IO thread and
 * reads the "code" field of the answer. It then trades the code with HttpSource.accessToken and
 * reports to the listener on the main thread. The mRunning flag is shared between the result path
 * and authorizeCallBack, so only the first of complete, error or cancel reaches the listener.
 * authorize must be called before authorizeCallBack can cancel anything.
 */
package net.fennora.sytaren.music.xmly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.auth.model.XmlyAuthInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.music.data.source.http.HttpSource;
import net.fennora.sytaren.music.xmly.request.XMLYRequest;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

import org.json.JSONObject;

/**
 * Ximalaya login (OAuth2 authorization code): asks the authorize endpoint for this app and device,
 * trades the code for the user's tokens (kept by HttpSource) and tells the listener. An activity
 * result with request code 4096 ends a login that is still running.
 */
public class XMLYSsoHandler {
    private static final String TAG = "XMLYSsoHandler";
    /**
     * The activity must route results with this request code to authorizeCallBack.
     */
    public static final int REQUEST_CODE_SSO_AUTH = 4096;
    /**
     * Replaced on every authorize call and never cleared afterwards.
     */
    private AuthListener mListener;
    /**
     * Set true when a login starts. Each end path uses getAndSet(false), so exactly one of them
     * reports.
     */
    private final AtomicBoolean mRunning = new AtomicBoolean(false);

    public interface AuthListener {
        void onComplete(Bundle values);

        void onXmlyException(Exception e);

        void onCancel();
    }

    /**
     * @return 0 when the login started, -1 without a network
     */
    public int authorize(Activity activity, AuthListener listener) {
        // Without a network, nothing starts and the listener is never called.
        if (!NetUtils.isOpenNetWork(activity)) {
            return -1;
        }
        mListener = listener;
        // Set before the request is built, so a cancel that arrives early can still end this
        // login.
        mRunning.set(true);
        XmlyAuthInfo info = XMLYManager.get().getAuthInfo();
        // Wraps the callback-style GET in a Single so the code can be chained into the token
        // exchange.
        Single.<String>create(emitter -> XMLYManager.get().GET(new AuthorizeCall(info), new Callback() {
            @Override
            public void success(String result) {
                try {
                    String code = new JSONObject(result).optString("code");
                    // An answer without a code, or with an empty one, counts as an error. The raw
                    // answer goes into the message.
                    if (TextUtils.isEmpty(code)) {
                        // tryOnError does not throw if the chain was already disposed.
                        emitter.tryOnError(new IllegalStateException("no code: " + result));
                    } else {
                        emitter.onSuccess(code);
                    }
                } catch (Exception e) {
                    emitter.tryOnError(e);
                }
            }

            @Override
            public void failure(int code, String message) {
                // A failed call keeps its numeric code and message inside an HttpException.
                emitter.tryOnError(new HttpSource.HttpException(code, message));
            }
        })).flatMap(code -> HttpSource.get().accessToken(activity.getApplicationContext(), code))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    // If a cancel or another ending already cleared the flag, this late result is
                    // dropped.
                    if (!mRunning.getAndSet(false) || mListener == null) {
                        return;
                    }
                    Bundle values = new Bundle();
                    // The boolean result of the token exchange is passed on as "logged_in". A
                    // false value still arrives through onComplete, not onXmlyException.
                    values.putBoolean("logged_in", ok);
                    mListener.onComplete(values);
                }, e -> {
                    L.e(TAG, "authorize failed " + e.getMessage());
                    if (mRunning.getAndSet(false) && mListener != null) {
                        // A Throwable that is not an Exception is wrapped, so the listener always
                        // gets an Exception.
                        mListener.onXmlyException(e instanceof Exception ? (Exception) e : new Exception(e));
                    }
                });
        // The result arrives later. 0 only means the login was started.
        return 0;
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // Only a result with this request code and no data counts as a cancel, and only while a
        // login is still running.
        if (requestCode == REQUEST_CODE_SSO_AUTH && data == null && mRunning.getAndSet(false) && mListener != null) {
            mListener.onCancel();
        }
    }

    /** The authorize call: the client and device asking for a code. */
    static class AuthorizeCall extends XMLYRequest {
        String client_id;
        String response_type = "code";
        String redirect_uri;
        String state = "abc";

        AuthorizeCall(XmlyAuthInfo info) {
            client_id = info.getAppKey();
            redirect_uri = info.getRedirectUrl();
        }

        @Override
        public String file() {
            return "oauth2/authorize";
        }
    }
}
