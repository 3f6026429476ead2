package net.fennora.sytaren.ecsdk;

import android.os.Looper;

import com.example.wuyang_honda.MyApplication;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CARINFO_NIGHTMODE;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_QUERY_TIME;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_SWITCH_TO_APP_PAGE;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2, 11, 18 through the program's own start: MyApplication.initSdk (EcManager.preInit +
 * init, which creates DisplayService) and EcManager.startPXC (as MainActivity's initLink does)
 * make PXCService listen on the link port; the car stand-in connects on loopback and sends car
 * commands, which the app's PXCForCar processors answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class CarLinkTest {
    private CarHeadUnit car;

    @Before
    public void startApp() throws Exception {
        ((MyApplication) RuntimeEnvironment.getApplication()).initSdk();
        EcManager.getManager().startPXC();
        car = connect().print(false);
    }

    @After
    public void stop() throws IOException {
        if (car != null) {
            car.close();
        }
        PXCService.getInstance(RuntimeEnvironment.getApplication()).stopListen();
    }

    /** The listener starts on a worker thread: retry while the main looper runs posted work. */
    private static CarHeadUnit connect() throws Exception {
        IOException last = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                return CarHeadUnit.connect(CarHeadUnit.PORT);
            } catch (IOException e) {
                last = e;
                Thread.sleep(100);
            }
        }
        throw last;
    }

    @Test
    public void carLinkComesUpAndClientInfoIsAnswered() throws Exception {
        CarHeadUnit.Frame answer = car.send("CLIENT_INFO", CarHeadUnit.clientInfo("HU0001", "1001"));
        assertEquals(ECP_C2P_CLIENT_INFO.CMD + 1, answer.type);
        assertTrue(PXCService.getInstance(RuntimeEnvironment.getApplication()).getPXCForCar().isConnecting());
    }

    @Test
    public void carQueriesTimeAndReportsNightMode() throws Exception {
        long before = System.currentTimeMillis();
        CarHeadUnit.Frame time = car.send("QUERY_TIME", "");
        assertEquals(ECP_C2P_QUERY_TIME.CMD + 1, time.type);
        long phoneTime = new JSONObject(time.text()).getLong("time");
        assertTrue(phoneTime >= before && phoneTime <= System.currentTimeMillis());

        CarHeadUnit.Frame night = car.send("CARINFO_NIGHTMODE", "{\"night\":true}");
        assertEquals(new ECP_C2P_CARINFO_NIGHTMODE(null).getCMD() + 1, night.type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ThemeManager.get().getTheme().isDark());
    }

    @Test
    public void carOpensAppPage() throws Exception {
        car.send("CLIENT_INFO", CarHeadUnit.clientInfo("HU0001", "1001"));
        CarHeadUnit.Frame answer = car.send("SWITCH_TO_APP_PAGE", "{\"type\":2}");
        assertEquals(ECP_C2P_SWITCH_TO_APP_PAGE.CMD + 1, answer.type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(car.awaitReceived("PAGE_STATUS", 5000) != null);
    }
}
