package net.fennora.sytaren.music.view;

import android.os.Bundle;

import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.music.xmly.XMLYSsoHandler;
import net.fennora.sytaren.utils.L;

import org.greenrobot.eventbus.EventBus;

/**
 * Ends a Ximalaya login started for an action (e.g. "xmly_login_playpause"): posts event 1401 with
 * the action when logged in, so the action is replayed, and 1402 when the login failed.
 */
public class CustomAuthListener implements XMLYSsoHandler.AuthListener {
    private static final String TAG = "CustomAuthListener";
    private final String mLoginAction;

    /**
     * loginAction travels unchanged in both the success and the failure event.
     */
    public CustomAuthListener(String loginAction) {
        mLoginAction = loginAction;
    }

    @Override
    public void onComplete(Bundle values) {
        L.d(TAG, "xmly login success: " + mLoginAction);
        EventBus.getDefault().post(new EventCenter<>(1401, mLoginAction));
    }

    @Override
    public void onXmlyException(Exception e) {
        L.e(TAG, "xmly login failed: " + e.getMessage());
        EventBus.getDefault().post(new EventCenter<>(1402, mLoginAction));
    }

    @Override
    public void onCancel() {
        // A cancelled login counts as failed: it posts 1402 like an error, but logs nothing.
        EventBus.getDefault().post(new EventCenter<>(1402, mLoginAction));
    }
}
