package net.fennora.sytaren.speech;

import android.app.Application;
import android.os.Looper;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.ecsdk.LinkPort;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.CmdBaseHead;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.PxcServiceCallBack;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.EngineSwitcher;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for the speech engine that the app's start (MyApplication.attachBaseContext) launches, and
 * for what its threads report.
 */
public final class SpeechTestSupport {
    private SpeechTestSupport() {
    }

    public static Application start() {
        // The app's own start launches the engine, so this only waits for it.
        waitFor(EngineManager::isEngineInitSuccess, "engine start");
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The car stand-in linked (the link service listening as EcManager.startPXC has it), a car
     * with a mic and voice wake-up that shows the voice session's text itself; its client info
     * set on PXCForCar and the speech engine as the licence check's success path would.
     */
    public static CarHeadUnit connectCar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LinkPort.listen();
        CarHeadUnit car = LinkPort.connect().print(false);
        ECP_C2P_CLIENT_INFO info = new ECP_C2P_CLIENT_INFO(new PxcServiceCallBack() {
        });
        CmdBaseHead head = new CmdBaseHead();
        JSONObject json = new JSONObject(CarHeadUnit.clientInfo("HU0001", "1001"));
        // The speech wake-up and voice-text bits are added to the car's client info.
        json.put("supportFunction", json.getInt("supportFunction") | ECP_C2P_CLIENT_INFO.ECP_SUPPORT_FUNCTION_SPEECH_WAKE
                | ECP_C2P_CLIENT_INFO.ECP_SUPPORT_FUNCTION_VR_TEXT);
        head.setByteData(json.toString().getBytes(StandardCharsets.UTF_8));
        info.init(app, head, null);
        info.handleCmd(); // refused by the check
        // Since handleCmd stops at the check, the info is set on PXCForCar and given to
        // EngineSwitcher directly.
        PXCService.getInstance(app).getPXCForCar().setClientInfo(info);
        EngineSwitcher.onReceiveClientInfo(app, info);
        return car;
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        // Every wait has a 15 s deadline.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round runs what was posted to the main looper and then sleeps, so the engine's
            // threads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is kept, and the loop goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // The condition is checked once more, so one met right at the deadline still passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
