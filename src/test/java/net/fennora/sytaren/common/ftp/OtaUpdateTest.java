/*
 * Drives OtaManager's update check against a local server: setUp points the server-address setting
 * at a freshly started server with cleared routes. The test seeds the OTA folder and the server's
 * software list, requests the check, and pumps the main looper until the callback has fired.
 * tearDown stops the server so each test starts with a new one.
 */
package net.fennora.sytaren.common.ftp;

import android.os.Looper;

import net.fennora.server.MakerServer;
import net.fennora.server.routes.BasehttpRoutes;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Car firmware OTA: the request files the car left in the OTA folder ("id.version.req")
 * are asked about at the maker's server; newer software comes back as still to download, unless a
 * local package ("id.version.bin") of that version is already there; unparsable names are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    private List<CheckUpdateOtaUpdateData> local;
    private List<CheckUpdateOtaUpdateData> remote;
    /**
     * Set last in the callback, so once it reads true both lists are already assigned; the wait
     * loop stops on it.
     */
    private boolean answered;

    @Before
    public void setUp() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // Routes published by earlier tests are cleared before the server starts, so only this
        // test's software list is served.
        BasehttpRoutes.reset();
        DebugManager.get().setServerUrl(MakerServer.start().url());
    }

    @After
    public void tearDown() {
        MakerServer.stop();
    }

    @Test
    public void newerCarSoftwareIsOfferedUnlessItsPackageIsHere() throws Exception {
        File dir = OtaManager.getOtaDir();
        for (String name : new String[]{"A1.12.req", "B2.3.req", "C3.x.req", "B2.4.bin"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        // A1's 13 is newer than the requested 12; B2's 4 matches the B2.4.bin already in the
        // folder; C3 has only the unparsable C3.x request.
        BasehttpRoutes.publishCarSoftware("A1", 13, "主机", 1024);
        BasehttpRoutes.publishCarSoftware("B2", 4, "仪表", 2048);
        BasehttpRoutes.publishCarSoftware("C3", 9, "空调", 512);

        OtaManager.get().requestOtaUpdate((localList, remoteList) -> {
            local = localList;
            remote = remoteList;
            answered = true;
        });
        // Posted callbacks run only when the main looper is idled, so the loop idles and sleeps in
        // turns until the answer arrives or 10 s pass.
        long end = System.currentTimeMillis() + 10_000;
        while (!answered && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue("no answer", answered);
        assertNotNull(remote);
        assertEquals(0, local.size());
        // Only A1 is expected: B2 is left out for its local package and C3 for its name.
        assertEquals(1, remote.size());
        assertEquals("A1", remote.get(0).getSoftwareId());
        assertEquals(13, remote.get(0).getVersionCode());
    }
}
