/*
 * Starts the SOCKS5 service through Socks5Manager under Robolectric, with the bind answered by a
 * service instance the test creates itself. It then acts as the car: it greets the proxy, asks it
 * to CONNECT to a one-shot loopback echo server, and sends four bytes, expecting them back. A
 * second test checks that the net-share flag set through Socks5Manager is both reported and saved
 * to preferences. tearDown stops the proxy and closes the echo socket after either test.
 */
package net.fennora.sytaren.ecsocksserver;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.SpUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The car uses the phone's internet through the SOCKS5 proxy that Socks5Manager starts
 * (it binds SocksService, which listens on SocksService.PORT); a CONNECT through the proxy reaches
 * a loopback server and the bytes pass both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class SocksShareTest {
    /**
     * Bound on loopback with a backlog of 1; it serves one connection, then its thread ends.
     */
    private ServerSocket echo;

    @After
    public void tearDown() throws Exception {
        Socks5Manager.getInstance().stopSocksServer();
        if (echo != null) {
            echo.close();
        }
    }

    @Test
    public void carConnectsThroughPhoneProxy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        // Robolectric hands bindService the binder of a service it creates only when told so
        SocksService service = Robolectric.setupService(SocksService.class);
        // Without this registration the bind made by startSocksServer would get no binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocksService.class), service.onBind(null));
        echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread echoThread = new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] b = new byte[4];
                // readFully waits for exactly four bytes, the length of "ping", before echoing
                // them.
                new DataInputStream(in).readFully(b);
                out.write(b);
                out.flush();
            } catch (Exception ignored) {
                // test ends
            }
        });
        echoThread.start();

        Socks5Manager.getInstance().startSocksServer(null);
        // The bind's connection callback runs on the main looper, so idling it lets the started
        // flag be set before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Socks5Manager.getInstance().isServiceStarted());

        try (Socket car = connectProxy()) {
            car.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(car.getInputStream());
            OutputStream out = car.getOutputStream();
            // Greeting: version 5, one auth method offered, method 0 (no authentication); the
            // proxy must answer 5, 0 to accept it.
            out.write(new byte[]{5, 1, 0});
            byte[] method = new byte[2];
            in.readFully(method);
            assertArrayEquals(new byte[]{5, 0}, method);
            int port = echo.getLocalPort();
            out.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
            // An IPv4 reply is 10 bytes: version, status, reserved, address type, four address
            // bytes and two port bytes; status 0 means the connect succeeded.
            byte[] reply = new byte[10];
            in.readFully(reply);
            assertEquals(0, reply[1]);
            out.write("ping".getBytes(StandardCharsets.US_ASCII));
            byte[] back = new byte[4];
            in.readFully(back);
            assertEquals("ping", new String(back, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void netShareTurnedOnBeforeAnyReadIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        // the car's CHECK_NETWORK turns net share on before a settings screen has read it
        Socks5Manager.getInstance().setSupportNetShare(true);
        assertTrue(Socks5Manager.getInstance().supportNetShare());
        // Reading the preference key directly shows the value reached storage, not just memory.
        assertTrue(SpUtil.getBoolean(app, "Socks5Manager", false)); // and the next start reads it
    }

    private static Socket connectProxy() throws Exception {
        // Retries every 100 ms because the listener may open a little after the started flag turns
        // true; the 52nd failed attempt (i = 51) is rethrown after about five seconds.
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), SocksService.PORT);
            } catch (java.io.IOException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
