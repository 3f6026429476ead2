/*
 * Starts the PXCService listener through LinkPort, with the discovery shadow from CarLinkTest,
 * then connects two peers in turn. A rear-view unit uses link types 0x00030000 and 0x00040000, and
 * an MCU uses 0x01060000 and 0x01070000. After each batch of frames the main looper is idled so
 * the handlers run, and the results are read from PXCForRV and from EcManager's MCUManager.
 */
package net.fennora.sytaren.sdk_communication;

import android.app.Application;
import android.os.Looper;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ecsdk.CarLinkTest;
import net.fennora.sytaren.ecsdk.LinkPort;
import net.fennora.sytaren.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Other peers: on the link port the rear-view unit gets its own pair of links; it
 * introduces itself, gives its picture size, and starts and stops showing the phone. The car's MCU
 * introduces itself to MCUManager and uploads its instrument data (parsed by EPSDK, whose native
 * library is a stand-in here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class OtherPeersTest {

    @Test
    public void rearViewUnitShowsThePhoneAndMcuUploadsItsData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        ThemeManager.get().init(app, null); // as EcManager.preInit does after the licence check
        // The listener is started before getPXCForRV is fetched and before any peer connects to
        // it.
        LinkPort.listen();
        PXCForRV rv = PXCService.getInstance(app).getPXCForRV();

        CarHeadUnit unit = LinkPort.connect(0x00030000, 0x00040000);
        // version 4 is what getVersion reports below, and the RVINFO height of 720 is what
        // getMirrorHeight reports.
        unit.send("ECP_R2A_AUTH_HUID", "{\"huid\":\"HU0001\",\"version\":4,\"controlType\":1}");
        unit.send("ECP_R2A_RVINFO", "{\"width\":1280,\"height\":720}");
        unit.send("ECP_R2A_MIRROR_START", "{\"speedLevel\":1,\"connType\":0}");
        // 300 ms of simulated main-looper time lets the frames' handlers run before the state is
        // read.
        idle(300);
        assertTrue(rv.isMirroring());
        assertEquals(4, rv.getVersion());
        assertEquals(720, rv.getMirrorHeight());
        unit.send("ECP_R2A_MIRROR_STOP", "");
        idle(300);
        assertFalse(rv.isMirroring());
        unit.close();

        CarHeadUnit mcu = LinkPort.connect(0x01060000, 0x01070000);
        mcu.send("MI_M2P_CLIENT_INFO", "{\"version\":\"1.2\",\"vendor\":\"Fennora\",\"model\":\"M1\",\"sn\":\"SN9\"}");
        // Raw bytes under PXCForMCU's upload code rather than JSON; only the client info is
        // checked afterwards.
        mcu.send(PXCForMCU.CMD_UPLOAD_MXC_DATA, new byte[]{1, 2, 3});
        idle(300);
        assertEquals("SN9", EcManager.getMCUManager().getClientInfo().getSn());
        mcu.close();
        // Idles after the close so the disconnect is handled before the listener is stopped.
        idle(300);
        PXCService.getInstance(app).stopListen();
    }

    /**
     * Advances the paused main looper by the given milliseconds, running everything posted or due
     * within that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
