/*
 * Runs LoginPresent and the account helpers against MakerServer, an in-process server started in
 * setUp. Its url becomes DebugManager's server url, and tearDown stops it after destroying the
 * presenter. LoginView supplies PHONE and records only what the presenter reports back,
 * loginResult and saved. The tests read the code the server issued through SystemRoutes.smsCode
 * instead of receiving a real SMS. Every asynchronous step is awaited by polling the main looper
 * for up to ten seconds. signIn chains the code request and the login, and the binding and
 * message-badge tests call it first because both need a logged-in account.
 */
package net.fennora.sytaren.system.present.impl;

import android.os.Looper;

import net.fennora.server.MakerServer;
import net.fennora.server.routes.SystemRoutes;
import net.fennora.sytaren.bridge.SharePlatform;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.httpapi.request.LoginRequest;
import net.fennora.sytaren.system.view.sub_inter.IBindPhoneView;
import net.fennora.sytaren.system.view.sub_inter.ILoginView;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login: the login page asks the account server (its loopback stand-in) for an SMS code,
 * logs in with the phone number and that code, and keeps the token and user; a wrong code is a
 * failed login that stores nothing. Binding a phone number to the account with a wrong code tells
 * the user that the binding failed. The message centre's badge counts the messages that came
 * after the user last opened the centre.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPresentTest {
    private static final String PHONE = "13812345678";

    /**
     * JUnit makes a new test object for each test, so each test gets a fresh view whose result
     * fields start null.
     */
    private final LoginView view = new LoginView();
    private LoginPresent presenter;

    private static class LoginView implements ILoginView {
        String phone = PHONE;
        /**
         * Boolean wrappers, not booleans: null means the callback has not come yet, which await
         * and the failure checks tell apart from false.
         */
        Boolean loginResult;
        Boolean saved;

        @Override public void setTopTitle() { }
        @Override public void onClickTopLeftButton() { }
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
        @Override public void setBtnGetCanClick() { }
        @Override public void setBtnGetNotClick() { }
        @Override public void setLoginBtnCanClick() { }
        @Override public void setLoginBtnNotClick() { }
        @Override public void setCountDown(String countDown) { }
        @Override public void setPhoneNum(String phoneNum) { phone = phoneNum; }
        @Override public String getPhoneNum() { return phone; }
        /**
         * The tests pass the code inside the LoginRequest given to clickBtnLogin, so this view
         * supplies no code of its own.
         */
        @Override public String getVertifyCode() { return null; }
        @Override public void setVerificationCode(String code) { }
        @Override public void clickBtnLogin() { }
        @Override public boolean clickBtnGet(boolean isAction) { return true; }
        @Override public void clickThridLogin(SharePlatform platform) { }
        @Override public LoginRequest getmLoginRequest() { return null; }
        @Override public void setmLoginRequest(LoginRequest loginRequest) { }
        @Override public String getArgument() { return null; }
        @Override public void loginResult(boolean success) { loginResult = success; }
        @Override public void saveLoginResponse(boolean success) { saved = success; }
    }

    /** The app's own activities host the account pages. */
    public static class Host extends BaseActivity {
    }

    @Before
    public void setUp() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        DebugManager.get().setServerUrl(MakerServer.start().url());
        presenter = new LoginPresent(view, RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        presenter.destroy();
        MakerServer.stop();
    }

    /**
     * Idles the main looper and sleeps 20 ms in turn until done holds or ten seconds pass; the
     * final check turns a timeout into a failed assertion instead of letting the test read missing
     * data.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", done.getAsBoolean());
    }

    /**
     * A phone-type login for PHONE with the given code, as clickBtnLogin receives it from the
     * page.
     */
    private LoginRequest login(String code) {
        LoginRequest request = new LoginRequest();
        request.setLogin_type("PHONE");
        request.setPhone_num(PHONE);
        request.setSms_password(code);
        return request;
    }

    /** The user asks for a code and signs in with it. */
    private void signIn() throws Exception {
        // The code request goes through getRegularExpression(false); the test then waits until the
        // server has recorded a code for PHONE.
        presenter.getRegularExpression(false);
        await(() -> SystemRoutes.smsCode(PHONE) != null);
        presenter.clickBtnLogin(login(SystemRoutes.smsCode(PHONE)));
        await(() -> view.saved != null);
    }

    @Test
    public void smsCodeThenLoginKeepsTokenAndUser() throws Exception {
        presenter.getRegularExpression(false);
        await(() -> SystemRoutes.smsCode(PHONE) != null);

        presenter.clickBtnLogin(login(SystemRoutes.smsCode(PHONE)));
        // Both callbacks are awaited, since they can arrive at different times.
        await(() -> view.saved != null && view.loginResult != null);

        assertTrue(view.loginResult);
        assertTrue(view.saved);
        assertNotNull(Accounts.getToken(RuntimeEnvironment.getApplication()));
        assertFalse(Accounts.getToken(RuntimeEnvironment.getApplication()).isEmpty());
        assertFalse(Accounts.getUserId(RuntimeEnvironment.getApplication()).isEmpty());
        // The expected default nickname ends with the last four digits of PHONE, 5678.
        assertEquals("用户5678", SpUtil.getString(RuntimeEnvironment.getApplication(), "nick_name", ""));
    }

    @Test
    public void wrongCodeFailsAndStoresNoToken() throws Exception {
        presenter.getRegularExpression(false);
        await(() -> SystemRoutes.smsCode(PHONE) != null);
        // Picks a code that surely differs from the issued one: 000000, or 111111 if the server
        // happened to issue 000000.
        String wrong = SystemRoutes.smsCode(PHONE).equals("000000") ? "111111" : "000000";

        presenter.clickBtnLogin(login(wrong));
        await(() -> view.loginResult != null);

        assertFalse(view.loginResult);
        // saved must stay null, not false: a failed login must not call saveLoginResponse at all.
        assertEquals(null, view.saved);
        String token = Accounts.getToken(RuntimeEnvironment.getApplication());
        // Both null and empty count as no stored token.
        assertTrue(token == null || token.isEmpty());
    }

    @Test
    public void bindingAPhoneWithAWrongCodeTellsTheUserItFailed() throws Exception {
        signIn();
        assertTrue(view.saved);

        // The bind page asks for a number no code was requested for, with a fixed code, so the
        // binding has to fail.
        IBindPhoneView page = new IBindPhoneView() {
            @Override public String getPhoneNum() { return "13900002222"; }
            @Override public String getVertifyCode() { return "000000"; }
            @Override public void setCountDown(String countDown) { }
            @Override public void setBtnGetCanClick() { }
            @Override public void setBtnGetNotClick() { }
            @Override public void onClickTopLeftButton() { }
        };
        // BindPhonePersent takes a resumed activity as well as the page; the failure is read from
        // the latest toast.
        new BindPhonePersent(Robolectric.buildActivity(Host.class).setup().get(), page).clickNext();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("绑定失败", ShadowToast.getTextOfLatestToast());
    }

    /** A message that the account server posts to the user (as its admin would). */
    private static void postMessage(JSONObject user, String title, long at) throws Exception {
        // Adds the message to the user's record held by the server, creating the messages array on
        // first use; createdAt is stored as a string of the given milliseconds and read as 0.
        JSONArray messages = user.optJSONArray("messages");
        if (messages == null) user.put("messages", messages = new JSONArray());
        messages.put(new JSONObject().put("title", title).put("content", title).put("createdAt", String.valueOf(at)).put("read", 0));
    }

    @Test
    public void messageBadgeCountsOnlyWhatCameAfterTheCentreWasOpened() throws Exception {
        signIn();
        JSONObject user = null;
        // USERS is a private static map in SystemRoutes, read by reflection; user stays null if no
        // record has phone_num PHONE, and postMessage then fails.
        for (JSONObject u : ReflectionHelpers.<Map<String, JSONObject>>getStaticField(SystemRoutes.class, "USERS").values()) {
            if (PHONE.equals(u.optString("phone_num"))) user = u;
        }
        postMessage(user, "欢迎", 1000L);
        postMessage(user, "积分到账", 2000L);

        PersonalMessageCenterHelper centre = PersonalMessageCenterHelper.getInstance();
        // -1 marks that no count has arrived yet, since 0 is a real badge value.
        AtomicInteger badge = new AtomicInteger(-1);
        centre.setNumListener(badge::set);
        centre.onLoadNotRead();
        await(() -> badge.get() == 2);
        // No await comes before the check, so opening the centre must set the badge to 0 at once.
        centre.updateVisiblity(); // the user opens the message centre
        assertEquals(0, badge.get());

        postMessage(user, "新活动", 3000L);
        // Reset to -1 so the await waits for the new count instead of passing on the 0 left from
        // opening the centre.
        badge.set(-1);
        centre.onLoadNotRead();
        await(() -> badge.get() != -1);
        // Of three posted messages, only the one posted after the centre was opened counts, so the
        // badge is 1, not 3.
        assertEquals(1, badge.get());
    }
}
