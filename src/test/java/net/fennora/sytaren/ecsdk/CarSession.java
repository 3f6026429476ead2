package net.fennora.sytaren.ecsdk;

import android.app.Application;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.RSAUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;


/**
 * Test support for the link jobs: the app's link service listening as EcManager's start has it
 * (behind the SDK licence check, as CarLinkTest sets it up) and the car stand-in connected.
 */
final class CarSession implements Closeable {
    final CarHeadUnit car;
    private final Socket mirrorCtrl = new Socket();
    private final Socket mirrorData = new Socket();

    CarSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        ThemeManager.get().init(app, null); // as EcManager.preInit does after the check
        LinkPort.listen();
        car = LinkPort.connect().print(false);
    }

    /**
     * The car opens its mirror links as a car does: the capture config on the control port (an
     * 800x480 JPEG capture, with the HUID that the app encrypted for the car, of a car the user
     * agreed to), then the data port asking for the first frame (command 114). Waits until
     * MediaProjectService receives; the links stay open until close().
     */
    void openMirror() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientVerify.agree(app, "TestCar", "HU0001");
        // what the app's answer to the car's CLIENT_INFO carries (behind its flavor check)
        byte[] huid = RSAUtil.encryptHUID(app, "HU0001").getBytes(StandardCharsets.UTF_8);
        ByteBuffer config = ByteBuffer.allocate(40 + huid.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 16).putShort((short) (32 + huid.length)).putInt(0)
                .putShort((short) 800).putShort((short) 480).putInt(0).putInt(1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putInt(0).put(new byte[8]).put(huid);
        mirrorCtrl.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 10921), 5000);
        mirrorCtrl.getOutputStream().write(config.array());
        new DataInputStream(mirrorCtrl.getInputStream()).readFully(new byte[8]); // the reply's head (17)
        mirrorData.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 10920), 5000);
        mirrorData.getOutputStream().write(new byte[]{114, 0, 0, 0, 0, 0, 0, 0});
        for (int i = 0; i < 50 && !MediaProjectService.isDataReceiving(); i++) {
            Thread.sleep(100);
        }
    }

    /** The car sends one command (its 8-byte head, then the body) on the mirror's control link. */
    void mirrorCommand(int type, byte[] body) throws IOException {
        mirrorCtrl.getOutputStream().write(ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) type).putShort((short) body.length).putInt(0).put(body).array());
    }

    @Override
    public void close() throws IOException {
        mirrorData.close();
        mirrorCtrl.close();
        car.close();
        PXCService.getInstance(RuntimeEnvironment.getApplication()).stopListen();
    }
}
