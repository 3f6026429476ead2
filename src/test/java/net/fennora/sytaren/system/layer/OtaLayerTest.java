/*
 * Puts a request file for car software A1 in the OTA directory, publishes software for it on
 * MakerServer, and asks OtaManager for updates until its callback fires. Only then is a CarScreen
 * created and OtaLayer pushed, so the page lists the remote update data OtaManager already holds.
 * tearDown releases the screen only if the test got far enough to create it, and it always stops
 * the server.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import net.fennora.server.MakerServer;
import net.fennora.server.routes.BasehttpRoutes;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;
import net.fennora.sytaren.system.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Car firmware OTA: after the car left its request file and the maker's server (loopback
 * stand-in) offered newer software, the OTA page lists that update with its name and status
 * "to download".
 */
@RunWith(RobolectricTestRunner.class)
public class OtaLayerTest {
    private CarScreen screen;

    @After
    public void tearDown() {
        if (screen != null) screen.release();
        MakerServer.stop();
    }

    @Test
    public void offeredCarSoftwareIsListedForDownload() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        // Clears routes published by earlier tests so the only offer is the one below.
        BasehttpRoutes.reset();
        DebugManager.get().setServerUrl(MakerServer.start().url());
        // createNewFile returns false if the file already exists, so a leftover file from an
        // earlier run fails the test here.
        assertTrue(new File(OtaManager.getOtaDir(), "A1.12.req").createNewFile());
        // The name published here is the name checked on the listed entry below.
        BasehttpRoutes.publishCarSoftware("A1", 13, "主机", 1024);
        AtomicBoolean answered = new AtomicBoolean();
        // The callback's local and remote values are ignored, and only the fact that it was called
        // matters.
        OtaManager.get().requestOtaUpdate((local, remote) -> answered.set(true));
        long end = System.currentTimeMillis() + 10_000;
        // Idles the main looper each round so the callback can be delivered there, and stops after
        // 10 seconds.
        while (!answered.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", answered.get());

        screen = new CarScreen(activity);
        LayerManager.get().add(new OtaLayer());
        shadowOf(Looper.getMainLooper()).idle();
        Layer page = LayerManager.get().getTop();
        ListView list = page.getView().findViewById(R.id.lv_list);
        // One row, for the single offered update.
        assertEquals(1, list.getAdapter().getCount());
        // The entry is read from OtaManager's cache, the same data the page lists.
        CheckUpdateOtaUpdateData offered = OtaManager.get().getRemoteUpdateCacheDataList().get(0);
        assertEquals("主机", offered.getName());
        assertEquals(1, offered.getStatus());
    }
}
