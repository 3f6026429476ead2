/*
 * Calls UmengAccounts.login for SharePlatform.WEIXIN with a listener that logs each outcome, then
 * idles the main looper. Exactly one failure with action 0 and no success must arrive; a success
 * is logged as "success?", so it would show in the list comparison.
 */
package net.fennora.sytaren.umeng;

import android.app.Activity;
import android.os.Looper;

import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.base.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Third-party login: with no sign-in SDK on the phone, a WeChat login ends once as a
 * failure that the login page is told of.
 */
@RunWith(RobolectricTestRunner.class)
public class UmengAccountsTest {

    @Test
    public void loginWithoutSdkFailsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets the application that code reached through MainApplication uses during login.
        MainApplication.setInstance(activity.getApplication());
        List<String> failures = new ArrayList<>();
        UmengAccounts.getInstance().login(activity, SharePlatform.WEIXIN, new UmengLoginListener() {
            @Override
            public void onLoginSuccess(SharePlatform platform, int action, Map<String, String> data) {
                failures.add("success?");
            }

            @Override
            public void onLoginFail(SharePlatform platform, int action, String err) {
                // Entries read "platform:action", so the expected failure is "WEIXIN:0".
                failures.add(platform + ":" + action);
            }
        });
        // The outcome is checked only after the queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("WEIXIN:0"), failures);
    }
}
