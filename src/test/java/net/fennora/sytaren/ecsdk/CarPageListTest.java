/*
 * Runs one request and reply between the test car and the app. The VM bridge is plugged in before
 * the session opens. The car's client info is handed to PXCForCar by hand after its own handler
 * refuses it, and the SDK start is run directly. The test then polls the main looper until the
 * twin-space helper reports init, sends GET_PAGE_LIST, and reads the reply's pages as JSON,
 * checking three page ids and a full icon hash on each. The maker server started for the debug URL
 * is static state that tearDown stops after every test.
 */
package net.fennora.sytaren.ecsdk;

import android.app.Application;
import android.os.Looper;

import net.fennora.device.CarHeadUnit;
import net.fennora.server.MakerServer;
import net.fennora.sytaren.PreInit;
import net.fennora.sytaren.bridge.VMBridgeImpl;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.CmdBaseHead;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.PxcServiceCallBack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A DA head unit's launcher asks for the phone app's pages (ECP_C2P_GET_PAGE_LIST) and
 * gets them (ECP_P2C_PAGE_LIST_RESULT, built by DAShortcutManager) once the twin-space helper has
 * the phone's app list from the app's start; the helper is ready only when the VM gives it a white
 * list, so the VM is plugged in, and it is one of the pages. Set up as CarLinkTest, behind the
 * licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class CarPageListTest {
    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so a server started in one test never stays up for
        // the next.
        MakerServer.stop();
    }

    @Test
    public void carGetsPageList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VMBridgeImpl.plugIn();
        try (CarSession session = new CarSession()) {
            // Points the app's server calls at the loopback MakerServer; start() gives the url
            // used for every later request in this test.
            DebugManager.get().setServerUrl(MakerServer.start().url());
            // a DA head unit: its client info as CLIENT_INFO keeps it once the licence check passes
            ECP_C2P_CLIENT_INFO info = new ECP_C2P_CLIENT_INFO(new PxcServiceCallBack() {
            });
            JSONObject json = new JSONObject(CarHeadUnit.clientInfo("HU0001", "1001"))
                    .put("productType", ECP_C2P_CLIENT_INFO.ECP_PRODUCT_TYPE_DA);
            CmdBaseHead head = new CmdBaseHead();
            // The JSON goes in as UTF-8 bytes, the form in which CmdBaseHead carries the body for
            // init to read.
            head.setByteData(json.toString().getBytes(StandardCharsets.UTF_8));
            info.init(app, head, null);
            info.handleCmd(); // refused by the check
            PXCForCar pxcForCar = PXCService.getInstance(app).getPXCForCar();
            // The refusal above leaves the client info unset, so it is set on PXCForCar directly,
            // as the passing check would.
            pxcForCar.setClientInfo(info);
            // Called after setClientInfo, with the DA client info already in place.
            pxcForCar.inferProjectionScreenType();
            // the SDK's start after the check: the twin space, then the phone's app list
            VmFlowManager.getInstance().initialize(app, false);
            PreInit.preInit(app);
            // At most 100 rounds, each giving 100 ms of looper time and 50 ms of real sleep: 10 s
            // on the looper clock and about 5 s of wall time. The sleep lets background threads
            // fetch the app list, and the idle runs what they post to the main thread. If the
            // helper never inits, the loop just ends and the request is sent anyway.
            for (int i = 0; i < 100 && !VmMirrorAppHelper.getInstance().isInit(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }

            session.car.send("GET_PAGE_LIST", "");
            // Waits up to 10,000 ms for the reply frame; the next assertion catches a reply that
            // never came.
            CarHeadUnit.Frame result = session.car.awaitReceived("PAGE_LIST_RESULT", 10000);
            assertNotNull(result);
            JSONArray pages = new JSONObject(result.text()).getJSONArray("pages");
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < pages.length(); i++) {
                ids.add(pages.getJSONObject(i).getInt("page"));
                // An MD5 digest in hex is 32 characters (16 bytes, two hex digits each), so every
                // page must carry a full hash for its icon.
                assertEquals(32, pages.getJSONObject(i).getString("icon_md5").length());
            }
            // navigation, the twin space (VM) and settings
            assertTrue(ids.toString(), ids.contains(1) && ids.contains(100) && ids.contains(16));
        }
    }
}
