/*
 * Exercises the link frame format over real sockets. setUp opens a loopback ServerSocket, connects
 * a CarHeadUnit to it and, on another thread, accepts the control link first and then the reverse
 * link. Car commands are read from the control socket and answered there. App commands are written
 * to the reverse socket by SendCmdProcessor subclasses, which wait for the car's answer on that
 * same socket. The last tests check CmdBaseHead's header layout and error statuses on in-memory
 * streams, and the audio type conversions.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.Context;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_START;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_TTS_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PHONE_CONTROL_CAR;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_WEATHER_RESULT;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Link framing: the app's frame code (CmdBaseHead, SendCmdProcessor and the
 * ECP_P2C_* commands) and the car stand-in (CarHeadUnit) talk over loopback sockets. The "app" end
 * here is a plain server socket that reads and writes only through the app's classes, playing the
 * part of the link's server thread: it accepts the car's control link (0x10000) and reverse link
 * (0x20000), answers car commands with type + 1, and sends its own commands on the reverse link.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkFramingTest {
    /**
     * Backlog of two for the two links the car opens; port 0 lets the system choose a free port.
     */
    private ServerSocket server;
    /**
     * Assigned on the accept thread; setUp reads them only after accepted.get has returned.
     */
    private Socket control;
    private Socket reverse;
    private CarHeadUnit car;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Bound to the loopback address only.
        server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        // The accepts run on a pool thread so the test thread can call CarHeadUnit.connect at the
        // same time.
        CompletableFuture<Void> accepted = CompletableFuture.runAsync(() -> {
            try {
                control = acceptLink(CarHeadUnit.CONTROL);
                reverse = acceptLink(CarHeadUnit.REVERSE);
            } catch (IOException e) {
                // Wrapped unchecked because the lambda cannot throw IOException; accepted.get then
                // rethrows it inside an ExecutionException.
                throw new RuntimeException(e);
            }
        });
        car = CarHeadUnit.connect(server.getLocalPort()).print(false);
        // Waits at most ten seconds for both links, after which setUp fails with a
        // TimeoutException.
        accepted.get(10, TimeUnit.SECONDS);
    }

    /** Reads the link's first frame with CmdBaseHead and accepts it with type + 1. */
    private Socket acceptLink(int expectedType) throws IOException {
        // Order matters: the first accepted socket must carry the control hello and the second the
        // reverse hello, or the type assertion fails.
        Socket socket = server.accept();
        // A ten-second read timeout makes a silent peer fail the test with SocketTimeoutException
        // instead of blocking it.
        socket.setSoTimeout(10_000);
        CmdBaseHead hello = new CmdBaseHead();
        hello.setInputStream(socket.getInputStream());
        assertEquals(Status.OK, hello.read());
        assertEquals(expectedType, hello.getCmdType());
        CmdBaseHead ack = new CmdBaseHead();
        ack.setOutputStream(socket.getOutputStream());
        // The ack carries only the header, with the hello type plus one: 0x10000 is answered with
        // 0x10001.
        ack.setCmdType(expectedType + 1);
        ack.write();
        return socket;
    }

    @After
    public void tearDown() throws Exception {
        // The car is closed before the app-side sockets and the server.
        car.close();
        control.close();
        reverse.close();
        server.close();
    }

    @Test
    public void carCommandReachesTheAppAndGetsItsAnswer() throws Exception {
        String info = CarHeadUnit.clientInfo("HU0001", "1001");
        // car.send waits for the app's answer, so it runs on another thread while this thread
        // plays the app side.
        CompletableFuture<CarHeadUnit.Frame> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return car.send("CLIENT_INFO", info);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        CmdBaseHead request = new CmdBaseHead();
        request.setInputStream(control.getInputStream());
        assertEquals(Status.OK, request.read());
        assertEquals(CarHeadUnit.code("ECP_C2P_CLIENT_INFO"), request.getCmdType());
        // Decodes exactly getByteDataLength bytes from the start of getByteData as UTF-8.
        String json = new String(request.getByteData(), 0, request.getByteDataLength(), StandardCharsets.UTF_8);
        JSONObject client = new JSONObject(json);
        assertEquals("HU0001", client.getString("HUID"));
        assertEquals("1001", client.getString("channel"));
        // Masking with 0x400 tests that one bit of supportFunction and ignores the others.
        assertEquals(0x400, client.getInt("supportFunction") & 0x400);

        CmdBaseHead reply = new CmdBaseHead();
        reply.setOutputStream(control.getOutputStream());
        // The answer type is the request type plus one, the same rule the link hellos follow.
        reply.setCmdType(request.getCmdType() + 1);
        reply.setByteData("{\"pxcVersion\":\"1.0.2\"}".getBytes(StandardCharsets.UTF_8));
        reply.write();

        CarHeadUnit.Frame frame = answer.get(10, TimeUnit.SECONDS);
        // The frame send returns is the app's reply, typed as the command code plus one, with its
        // JSON text unchanged.
        assertEquals(CarHeadUnit.code("CLIENT_INFO") + 1, frame.type);
        assertEquals("{\"pxcVersion\":\"1.0.2\"}", frame.text());
    }

    @Test
    public void appCommandIsSentWithItsProcessorAndAnswered() throws Exception {
        ECP_P2C_WEATHER_RESULT weather = new ECP_P2C_WEATHER_RESULT(context, "{\"city\":\"上海\",\"weather\":\"晴\",\"temperature\":\"21\"}");
        // sendCmd writes the frame on the reverse link, and waitResponse reads the car's answer
        // from that same link.
        weather.sendCmd(reverse.getOutputStream());
        assertEquals(Status.OK, weather.waitResponse(reverse.getInputStream()));
        assertEquals(weather.getResponseCMD(), weather.getResponseCmdType());

        // awaitReceived looks the frame up by command name on the car side, waiting up to 5000 ms;
        // null means it never arrived.
        CarHeadUnit.Frame got = car.awaitReceived("WEATHER_RESULT", 5000);
        assertNotNull(got);
        assertEquals(ECP_P2C_WEATHER_RESULT.CMD, got.type);
        assertEquals("上海", new JSONObject(got.text()).getString("city"));
    }

    @Test
    public void audioStreamNeedsNoAnswer() throws Exception {
        ECP_P2C_AUDIO_START start = new ECP_P2C_AUDIO_START(context);
        start.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS);
        start.setSampleRateInHz(16000);
        start.setChannelCnt(1);
        start.sendCmd(reverse.getOutputStream());
        assertEquals(Status.OK, start.waitResponse(reverse.getInputStream()));

        // Each byte holds its index cast to byte, so index 321 holds (byte) 321, which wraps to
        // 65.
        byte[] pcm = new byte[640];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) i;
        }
        ECP_P2C_AUDIO_TTS_DATA data = new ECP_P2C_AUDIO_TTS_DATA(context);
        // setAudioData takes the first 320 bytes and addAudioData appends two more, so the frame
        // carries 322 bytes, pcm indices 0 to 321.
        data.setAudioData(pcm, 320);
        data.addAudioData(new byte[]{pcm[320], pcm[321]}, 2);
        // The response type is None, yet waitResponse is still called and must report OK.
        assertEquals(SendCmdProcessor.ResponseExecute.None, data.getResponseProcessType());
        data.sendCmd(reverse.getOutputStream());
        assertEquals(Status.OK, data.waitResponse(reverse.getInputStream()));

        CarHeadUnit.Frame frame = car.awaitReceived("ECP_P2C_AUDIO_TTS_DATA", 5000);
        assertNotNull(frame);
        assertEquals(322, frame.data.length);
        // The last byte checks that the two appended bytes follow the first 320 in order.
        assertEquals((byte) 321, frame.data[321]);
        // AUDIO_START, sent before the data, is still found afterwards within a shorter one-second
        // wait.
        assertNotNull(car.awaitReceived("AUDIO_START", 1000));
    }

    @Test
    public void phoneControlRequestIsAnsweredWithTheCarDevices() throws Exception {
        ECP_P2C_PHONE_CONTROL_CAR request = new ECP_P2C_PHONE_CONTROL_CAR(context);
        // get-devices asks the car for its device list; requestId ch1 ties the car's result to
        // this request.
        request.setControlCarJson("{\"requestId\":\"ch1\",\"intent\":\"get-devices\"}");
        request.sendCmd(reverse.getOutputStream());
        assertEquals(Status.OK, request.waitResponse(reverse.getInputStream()));

        // the car answers on the control link with ECP_C2P_PHONE_CONTROL_CAR_RESULT
        CmdBaseHead result = new CmdBaseHead();
        // The result arrives on the control link rather than the reverse link the request used, so
        // it is read here by hand and acknowledged with type + 1.
        result.setInputStream(control.getInputStream());
        assertEquals(Status.OK, result.read());
        assertEquals(CarHeadUnit.code("PHONE_CONTROL_CAR_RESULT"), result.getCmdType());
        JSONObject json = new JSONObject(new String(result.getByteData(), 0, result.getByteDataLength(), StandardCharsets.UTF_8));
        assertEquals("ch1", json.getString("requestId"));
        JSONArray devices = json.getJSONArray("devices");
        assertEquals("空调", devices.getJSONObject(0).getString("name"));
        assertEquals("天窗", devices.getJSONObject(1).getJSONArray("properties").getJSONObject(0).getString("name"));
        CmdBaseHead ack = new CmdBaseHead();
        ack.setOutputStream(control.getOutputStream());
        ack.setCmdType(result.getCmdType() + 1);
        ack.write();

        ECP_P2C_PHONE_CONTROL_CAR action = new ECP_P2C_PHONE_CONTROL_CAR(context);
        // The action targets device win with siid 4, aiid 4097 and input 1; 4097 is 0x1001, the
        // form the result is checked in.
        action.setControlCarJson("{\"requestId\":\"ch1\",\"intent\":\"invoke-action\",\"action\":{\"did\":\"win\",\"siid\":4,\"aiid\":4097,\"in\":[1]}}");
        action.sendCmd(reverse.getOutputStream());
        assertEquals(Status.OK, action.waitResponse(reverse.getInputStream()));
        // The same CmdBaseHead reads the next frame from the control stream it was given before;
        // this second result is not acknowledged.
        assertEquals(Status.OK, result.read());
        JSONObject done = new JSONObject(new String(result.getByteData(), 0, result.getByteDataLength(), StandardCharsets.UTF_8)).getJSONObject("result");
        assertEquals("win", done.getString("did"));
        assertEquals(4, done.getInt("siid"));
        assertEquals(0x1001, done.getInt("aiid"));
        assertEquals(0, done.getInt("status"));
    }

    @Test
    public void headerChecksRejectBadFrames() throws Exception {
        // the check word is type XOR length
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CmdBaseHead head = new CmdBaseHead();
        head.setOutputStream(out);
        head.setCmdType(0x10);
        head.setByteData(new byte[8]);
        head.write();
        byte[] frame = out.toByteArray();
        ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian fields: the length at offset 4 is 24, a 16-byte header plus 8 data bytes,
        // and the check word at offset 8 is 0x10 ^ 24 = 0x08.
        assertEquals(24, b.getInt(4));
        assertEquals(0x10 ^ 24, b.getInt(8));

        CmdBaseHead in = new CmdBaseHead();
        in.setInputStream(new ByteArrayInputStream(frame));
        assertEquals(Status.OK, in.read());
        assertEquals(8, in.getByteDataLength());

        byte[] badMagic = frame.clone();
        // Flipping the low bit of byte 8, the first byte of the check word, breaks type XOR length
        // and gives MagicError.
        badMagic[8] ^= 1;
        in.setInputStream(new ByteArrayInputStream(badMagic));
        assertEquals(Status.MagicError, in.read());

        ByteBuffer shortFrame = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // A 16-byte frame with a valid check word that claims a total length of 8, shorter than
        // the header itself, gives LengthError.
        shortFrame.putInt(0x10).putInt(8).putInt(0x10 ^ 8).putInt(0);
        in.setInputStream(new ByteArrayInputStream(shortFrame.array()));
        assertEquals(Status.LengthError, in.read());

        // Five bytes cannot hold a full header, giving ReadHeadError.
        in.setInputStream(new ByteArrayInputStream(new byte[5]));
        assertEquals(Status.ReadHeadError, in.read());

        // The first 20 of 24 bytes hold the whole header but only 4 of the 8 data bytes, giving
        // ReadDataError.
        byte[] cut = java.util.Arrays.copyOf(frame, 20);
        in.setInputStream(new ByteArrayInputStream(cut));
        assertEquals(Status.ReadDataError, in.read());
    }

    @Test
    public void audioTypesConvertBothWays() {
        for (ECP_AUDIO_TYPE type : ECP_AUDIO_TYPE.values()) {
            // convert must be the inverse of getValue for every constant.
            assertEquals(type, ECP_AUDIO_TYPE.convert(type.getValue()));
        }
        assertEquals(1, ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS.getValue());
        assertEquals(3, ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC.getValue());
        // describe turns a command code back into text that starts with the command's name.
        assertTrue(CarHeadUnit.describe(ECP_P2C_WEATHER_RESULT.CMD).startsWith("ECP_P2C_WEATHER_RESULT"));
    }
}
