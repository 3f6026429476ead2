/*
 * Tests the WeChat binding page against a local server started for each test, with a minimal
 * phone-side layer host built around the activity. setUp starts the server and points DebugManager
 * at its url. CarScreen then installs a LayerManagerImpl as LayerManager's phone implementation.
 * tearDown releases that implementation and stops the server, so each test begins with an empty
 * layer stack. The binding tests poll the main looper until the loading view leaves VISIBLE or ten
 * seconds pass, because the server's answer arrives from another thread.
 */
package net.fennora.sytaren.navi.layer;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.fennora.server.MakerServer;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerHost;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.Owner;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.SpUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WeChat binding: the binding page asks the maker's server (loopback stand-in) whether
 * the device is bound; a device the server knows as unbound gets the QR page, and a bound user
 * cached on the phone is dropped. The page opens from the map's menu: 导航设置 opens the navigation
 * settings, whose WeChat row opens it for a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatSendLocationGuideLayerTest {
    private Activity activity;

    /**
     * Smallest host a LayerManagerImpl needs: every container id maps to one FrameLayout set as
     * the activity's content, and it is its own owner with no-op pause and resume hooks.
     */
    private static class CarScreen implements LayerHost, Owner {
        private final FrameLayout root;
        private final LayerManagerImpl manager = new LayerManagerImpl(this);

        CarScreen(Activity activity) {
            root = new FrameLayout(activity);
            activity.setContentView(root);
            // Registering in the constructor means that creating a CarScreen routes
            // LayerManager.get() calls to this manager until releasePhoneImpl runs.
            LayerManager.get().setPhoneImpl(manager);
        }

        @Override public ViewGroup getContainer(int containerId) { return root; }
        @Override public Context getContext() { return root.getContext(); }
        @Override public LayerManagerImpl getLayerManager() { return manager; }
        @Override public Owner getOwner() { return this; }
        @Override public void onPause(Layer topLayer) { }
        @Override public void onResume(Layer topLayer) { }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        // Set before any layer is added, so the page's request goes to this test's server.
        DebugManager.get().setServerUrl(MakerServer.start().url());
        new CarScreen(activity);
    }

    @After
    public void tearDown() {
        LayerManager.get().releasePhoneImpl();
        MakerServer.stop();
    }

    @Test
    public void unboundDeviceGetsTheQrPage() throws Exception {
        // A cached bound user that the unbound answer should drop; the check below looks only for
        // the nickname.
        SpUtil.put(activity, "sp_wechat_user_info", "{\"nickname\":\"老王\",\"sex\":1,\"headimgurl\":\"\"}");
        LayerManager.get().add(new WechatSendLocationGuideLayer());
        // Runs the layer's posted setup so its view exists before the lookups.
        shadowOf(Looper.getMainLooper()).idle();
        View page = LayerManager.get().getTop().getView();
        View loading = page.findViewById(R.id.loading_view);

        // Ten-second cap: each pass idles the looper so callbacks posted from the request thread
        // run, then sleeps 20 ms to let that thread progress.
        long end = System.currentTimeMillis() + 10_000;
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If the cap was reached, loading is still VISIBLE and this assertion fails.
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_need_bind).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_bind_succeed).getVisibility());
        assertTrue(SpUtil.getString(activity, "sp_wechat_user_info", "").indexOf("老王") < 0);
    }

    @Test
    public void unboundAnswerLeavesNoCachedUser() throws Exception {
        LayerManager.get().add(new WechatSendLocationGuideLayer());
        shadowOf(Looper.getMainLooper()).idle();
        View loading = LayerManager.get().getTop().getView().findViewById(R.id.loading_view);
        long end = System.currentTimeMillis() + 10_000;
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(View.GONE, loading.getVisibility());
        // nothing is cached, so the page opened offline later shows the QR code again
        assertEquals("", SpUtil.getString(activity, "sp_wechat_user_info", ""));
    }

    @Test
    public void mapMenuOpensNaviSettingsAndItsWechatRowTheBinding() {
        ThemeManager.get().init(activity.getApplication(), null);
        // A stored token makes the user count as logged in, which the WeChat row needs before it
        // opens the binding page.
        Accounts.setToken(activity, "t1");
        LayerManager.get().add(new AMapLayer());
        // One second of virtual time lets the map layer finish its posted setup before its
        // settings icon is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LayerManager.get().getTop().getView().findViewById(R.id.iv_setting).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The top layer is now the map menu opened by the settings icon.
        LayerManager.get().getTop().getView().findViewById(R.id.tv_menu_navi_setting).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(LayerManager.get().getTop() instanceof MirrorNaviSettingLayer);
        LayerManager.get().getTop().getView().findViewById(R.id.cl_wechat_send_destination).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(LayerManager.get().getTop() instanceof WechatSendLocationGuideLayer);
    }
}
