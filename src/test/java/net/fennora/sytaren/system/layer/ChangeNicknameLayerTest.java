/*
 * Runs the nickname change against MakerServer, whose URL is written into DebugManager before each
 * test, with a CarScreen over a plain activity to host layers. login goes through
 * LoginFragmentModel's SMS and login calls and reads the issued code back from SystemRoutes.
 * saveNickname pushes ChangeNicknameLayer, types a name and taps save. The tests check the stored
 * nick_name preference or the refusal toast. A last test checks that PersonalInfoChangeManager
 * keeps a listener added from inside a notification. setUp and tearDown start and stop the server
 * and create and release the screen around every test.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import net.fennora.server.MakerServer;
import net.fennora.server.routes.SystemRoutes;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.httpapi.request.LoginRequest;
import net.fennora.sytaren.common.httpapi.request.SmsRequest;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.model.imodel.impl.LoginFragmentModel;
import net.fennora.sytaren.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Personal centre: a logged-in user changes the nickname on the car's page; the account
 * server (loopback stand-in) stores it and the phone keeps it. Without a login the server refuses
 * and the old nickname stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeNicknameLayerTest {
    /**
     * Used for both the SMS request and the login. The nickname expected after login ends with the
     * same four digits.
     */
    private static final String PHONE = "13900001111";
    private Activity activity;
    private CarScreen screen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        // The app's HTTP calls are pointed at the local server before any request is built.
        DebugManager.get().setServerUrl(MakerServer.start().url());
        // The CarScreen must exist before layers are added through LayerManager, and tearDown
        // releases it.
        screen = new CarScreen(activity);
    }

    @After
    public void tearDown() {
        screen.release();
        MakerServer.stop();
    }

    /**
     * Polls done for up to 10 seconds, idling the main looper each round so callbacks posted there
     * run, then asserts it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", done.getAsBoolean());
    }

    private void login() throws InterruptedException {
        LoginFragmentModel model = new LoginFragmentModel(activity);
        // The results are ignored. The server records the code, and the next wait reads it back.
        model.getSmsResponse(new SmsRequest(PHONE)).subscribe(r -> { }, e -> { });
        await(() -> SystemRoutes.smsCode(PHONE) != null);
        LoginRequest request = new LoginRequest();
        request.setLogin_type("PHONE");
        request.setPhone_num(PHONE);
        request.setSms_password(SystemRoutes.smsCode(PHONE));
        AtomicBoolean saved = new AtomicBoolean();
        // saved takes saveLoginResponse's result, so a false result keeps the wait going until it
        // times out and fails.
        model.getLoginResponse(request).flatMap(model::saveLoginResponse).subscribe(saved::set, e -> { });
        await(saved::get);
    }

    private void saveNickname(String name) {
        LayerManager.get().add(new ChangeNicknameLayer());
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper idles, the layer just added is on top.
        Layer page = LayerManager.get().getTop();
        EditText edit = page.getView().findViewById(R.id.et_nick_name);
        edit.setText(name);
        // a tap: the app drops taps closer than its click interval to the last one
        ReflectionHelpers.setStaticField(OnSingleClickListener.class, "gLastClickTime", 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page.getView().findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void loggedInUserChangesTheNickname() throws Exception {
        login();
        // Logging in stores a nickname before any change is made.
        assertEquals("用户1111", SpUtil.getString(activity, "nick_name", ""));

        // The surrounding spaces are trimmed before storing: "  新的昵称 " is expected back as "新的昵称".
        saveNickname("  新的昵称 ");
        await(() -> "新的昵称".equals(SpUtil.getString(activity, "nick_name", "")));
    }

    @Test
    public void withoutLoginTheServerRefusesAndTheNicknameStays() throws Exception {
        SpUtil.put(activity, "nick_name", "旧昵称");
        saveNickname("新的昵称");
        await(() -> ShadowToast.getLatestToast() != null);
        // With no login the server refuses, and the toast shows the refusal while the stored value
        // stays unchanged.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals("旧昵称", SpUtil.getString(activity, "nick_name", ""));
    }

    @Test
    public void pageRegisteringWhileToldStillHearsTheNextChange() throws Exception {
        PersonalInfoChangeManager manager = PersonalInfoChangeManager.get();
        AtomicBoolean told = new AtomicBoolean();
        PersonalInfoChangeManager.RefreshListener next = type -> {
            told.set(true);
            return true;
        };
        // This listener adds next while it is being notified. next must still end up registered
        // and be told about the following change.
        manager.addListener(type -> {
            manager.addListener(next);
            return true;
        });
        manager.notifyChange(PersonalInfoChangeManager.CHANGE_NICK_NAME);
        // Waits until next is registered and refreshing has ended, so the second change is sent
        // only after the first notification has finished.
        awaitTicking(() -> manager.isRegistListener(next) && !manager.isRefreshing());

        manager.notifyChange(PersonalInfoChangeManager.CHANGE_NICK_NAME);
        // told shows that the listener added during the first notification is called on the
        // second.
        awaitTicking(told::get);
    }

    /**
     * Unlike await, each round moves looper time forward 100 ms, so work posted with a delay on
     * the main looper also runs.
     */
    private static void awaitTicking(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("no answer", done.getAsBoolean());
    }
}
