// Stand-in for the car head unit (a device, not rebuilt): a plain client that connects to the
// app's link port on loopback like a car does and speaks the link's framing (16-byte little-endian
// header: type, total length, type XOR length, 4 spare bytes; then the payload). It opens the
// control connection (type 0x00010000: the car sends commands, the app answers each with type + 1)
// and the reverse connection (type 0x00020000: the app sends commands, the car answers). Every
// frame the app sends is kept and printed; the car answers an app command with an empty frame of
// type + 1 (or the payload set with answer(...)), answers type 0 (the app's probe) as unsupported
// (0x80000010), and sends no answer to stream and reply types (0x6xxxxxxx, 0x8xxxxxxx, 0x40010,
// 0x30020/30/40), as the app expects. Phone controls car: the app's ECP_P2C_PHONE_CONTROL_CAR
// "get-devices" is answered (ECP_C2P_PHONE_CONTROL_CAR_RESULT) with DEFAULT_DEVICES (an air
// conditioner "空调" and the windows "车窗": 天窗, 左前窗, 右前窗, 后备箱) or the list set with
// devices(...); "invoke-action" with status 0; notify(...) reports a car-side change.
// serveBluetooth(...) plays the car's side of the Bluetooth (RFCOMM) link-network talk (EBT_*).
// acceptPhone(port) plays the car as Wi-Fi Direct group owner that the phone reports to.
// connect(port, controlType, reverseType) connects as another unit of the car (rear-view unit,
// LHU, the car's VM, MCU, auto-test tool) by that unit's pair of link types.
// The mirror link (the app's picture for the car's screen): openMirror(encryptedHUID) sends the
// capture config on the mirror control port (10921) and asks the data port (10920) for the first
// frame; mirrorCommand(...) sends one command on the mirror control link (112 starts the picture,
// 64 is the car's heartbeat), tap(x, y) a touch down and up there (screen events, 32).
//
// Use (run harness, tests):
//   CarHeadUnit car = CarHeadUnit.connect(10922);
//   CarHeadUnit.Frame r = car.send("CLIENT_INFO", CarHeadUnit.clientInfo("HU0001", "1001"));
//   car.send("CARINFO_NIGHTMODE", "{\"night\":true}");   car.send("SWITCH_TO_APP_PAGE", "{\"type\":2}");
//   car.send("QUERY_WEATHER", "");   car.awaitReceived("WEATHER_RESULT", 5000);   car.close();
// Command names are the link's command class names, with or without the ECP_C2P_ / ECP_P2C_ prefix.
package net.fennora.device;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CarHeadUnit implements Closeable {
    public static final int PORT = 10922;
    public static final int CONTROL = 0x00010000;
    public static final int REVERSE = 0x00020000;
    public static final int MIRROR_CONTROL_PORT = 10921;
    public static final int MIRROR_DATA_PORT = 10920;
    private static final Map<String, Integer> CODES = new HashMap<>();
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        name("ECP_C2P_CLIENT_INFO", 0x00010010);
        name("ECP_C2P_ENABLE_DOWNLOAD_PHONE_AUDIO", 0x00010020);
        name("ECP_C2P_DISABLE_DOWNLOAD_PHONE_AUDIO", 0x00010030);
        name("ECP_C2P_STATISTICS", 0x00010040);
        name("ECP_C2P_SWITCH_TO_MAIN_PAGE", 0x00010050);
        name("ECP_C2P_CAR_SUPPORT_CMDS", 0x00010060);
        name("ECP_C2P_STOP_NAVIGATION", 0x00010070);
        name("ECP_C2P_STOP_VR", 0x00010080);
        name("ECP_C2P_QUERY_GPS", 0x00010090);
        name("ECP_C2P_QUERY_TIME", 0x000100A0);
        name("ECP_C2P_SWITCH_FRONT", 0x000100B0);
        name("ECP_C2P_MICRECORD_DATA", 0x000100C0);
        name("ECP_C2P_CHECK_NETWORK", 0x000100D0);
        name("ECP_C2P_CHECK_APP_NETWORKING_CAPABILITY", 0x000100E0);
        name("ECP_C2P_ENABLE_DOWNLOAD_PHONE_HUD", 0x000100F0);
        name("ECP_C2P_DISABLE_DOWNLOAD_PHONE_HUD", 0x00010100);
        name("ECP_C2P_NOTIFY_OTA_FTP_FILE", 0x00010110);
        name("ECP_C2P_NOTIFY_OTA_FTP_FILE_DOWNLOAD", 0x00010120);
        name("ECP_C2P_PHONE_FTP_SPEED", 0x00010130);
        name("ECP_C2P_INPUT_SELECTION", 0x00010140);
        name("ECP_C2P_INPUT_TEXT_ACTION", 0x00010150);
        name("ECP_C2P_INPUT_TEXT_CHANGE", 0x00010160);
        name("ECP_C2P_GET_PAGE_LIST", 0x00010170);
        name("ECP_C2P_GET_PAGE_ICON", 0x00010180);
        name("ECP_C2P_QUERY_WEATHER", 0x00010190);
        name("ECP_C2P_QUERY_VR_TIPS", 0x000101A0);
        name("ECP_C2P_UPLOAD_GPS_INFO", 0x000101C0);
        name("ECP_C2P_PHONE_CONTROL_CAR_RESULT", 0x000101D0);
        name("ECP_C2P_CAR_ROUND_SCREEN_MIRROR_POS", 0x000101E0);
        name("ECP_C2P_REQUEST_STOP_SERVICE", 0x000101F0);
        name("ECP_C2P_CARINFO_NIGHTMODE", 0x00010200);
        name("ECP_C2P_CLOSE_APP_PAGE", 0x00010210);
        name("ECP_C2P_NOTIFY_BLE_HID_STATUS", 0x00010220);
        name("ECP_C2P_HARDWARE_AUTH_STATE", 0x00010230);
        name("ECP_C2P_CARINFO_VEHICLEINFO", 0x000102B0);
        name("ECP_C2P_SEND_BTN_EVENT_TO_PHONE", 0x00010350);
        name("ECP_C2P_BLUETOOTH_CONNECTED", 0x00010390);
        name("ECP_C2P_CHECK_CAR_UUID", 0x000103C0);
        name("ECP_C2P_REGISTER_CAR_UUID", 0x000103D0);
        name("ECP_C2P_DOWNLOAD_CAR_UUID_LICENSE", 0x000103E0);
        name("ECP_C2P_SWITCH_TO_APP_PAGE", 0x000103F0);
        name("ECP_C2P_CAR_BLUETOOTH_INFO", 0x00010400);
        name("ECP_C2P_CHECK_SN", 0x00010410);
        name("ECP_C2P_CAR_INFO", 0x00010460);
        name("ECP_C2P_AUDIO_PLAY_END", 0x00010480);
        name("ECP_C2P_START_OTA_FTP_SERVICE", 0x000104A0);
        name("ECP_C2P_PLAY_CAR_TTS", 0x000104E0);
        name("ECP_C2P_OTA_DOWNLOAD_FROM_REMOTE", 0x00010650);
        name("ECP_C2P_REGISTER_SIMILAR_SOUNDING_WORDS", 0x00010670);
        name("ECP_C2P_REQUEST_INSTALL_PAGE", 0x000106B0);
        name("ECP_C2P_UPLOAD_NET_LINK_INFO", 0x00010700);
        name("ECP_C2P_OPEN_ANDROID_APP_VIRTUAL_MACHINE", 0x00010730);
        name("ECP_C2P_REQUEST_PHONE_SYSTEM_MESSAGE_NOTIFICATION", 0x00010740);
        name("ECP_C2P_CUSTOM_PROTOCOL", 0x00010800);
        name("ECP_RECEIVE_HEART_BEAT", 0x00010FF0);
        name("ECP_P2C_APPSTATUS_FOREGROUND", 0x00020020);
        name("ECP_P2C_APPSTATUS_BACKGROUND", 0x00020030);
        name("ECP_P2C_SWITCH_FRONT", 0x00020040);
        name("ECP_P2C_SWITCH_FENNORA_TO_BACKGROUND", 0x00020050);
        name("ECP_P2C_SWITCH_TO_SYSTEM_MAIN_PAGE", 0x00020060);
        name("ECP_P2C_STOP_SERVICE", 0x00020070);
        name("ECP_P2C_AUDIO_START", 0x00020080);
        name("ECP_P2C_AUDIO_STOP", 0x00020090);
        name("ECP_P2C_AUDIO_INTERRUPT", 0x000200A0);
        name("ECP_P2C_AUDIO_SET_VOLUME", 0x000200B0);
        name("ECP_P2C_START_CAR_MICRECORD", 0x000200C0);
        name("ECP_P2C_STOP_CAR_MICRECORD", 0x000200D0);
        name("ECP_P2C_ACQUIRE_BT_A2DP", 0x000200E0);
        name("ECP_P2C_RELEASE_BT_A2DP", 0x000200F0);
        name("ECP_P2C_VR_STATUS", 0x00020100);
        name("ECP_P2C_VR_TTS_TEXT", 0x00020110);
        name("ECP_P2C_VR_TIPS_RESULT", 0x00020120);
        name("ECP_P2C_NAVI_STATUS", 0x00020130);
        name("ECP_P2C_PHONE_HUDINFO", 0x00020140);
        name("ECP_P2C_PHONE_HUDINFO_LANE_GUIDANCE_PICTURE", 0x00020150);
        name("ECP_P2C_PHONE_HUDINFO_ROAD_JUNCTION_PICTURE", 0x00020160);
        name("ECP_P2C_MUSIC_INFO", 0x00020170);
        name("ECP_P2C_PAGE_STATUS", 0x00020180);
        name("ECP_P2C_PAGE_LIST_RESULT", 0x00020190);
        name("ECP_P2C_PAGE_ICON_RESULT", 0x000201A0);
        name("ECP_P2C_PAGE_INSTALL_RESULT", 0x000201B0);
        name("ECP_P2C_WEATHER_RESULT", 0x000201C0);
        name("ECP_P2C_OPEN_BLUETOOTH_PHONE", 0x000201D0);
        name("ECP_P2C_CAR_CALLOUT_BY_BLUETOOTH", 0x000201E0);
        name("ECP_P2C_CAR_BLUETOOTH_SETTING", 0x000201F0);
        name("ECP_P2C_AUTO_START_SETTING", 0x00020200);
        name("ECP_P2C_CHECK_CAR_UUID_RESULT", 0x00020210);
        name("ECP_P2C_REGISTER_CAR_UUID_RESULT", 0x00020220);
        name("ECP_P2C_DOWNLOAD_CAR_UUID_LICENSE_RESULT", 0x00020230);
        name("ECP_P2C_CHECK_SN_RESULT", 0x00020240);
        name("ECP_P2C_HU_BT_NOT_MATCH", 0x00020250);
        name("ECP_P2C_NOTIFY_FUNCTION_STATE", 0x00020260);
        name("ECP_P2C_NOTIFY_PARALLEL_WORLD_AUDIO_SOURCE", 0x00020270);
        name("ECP_P2C_JSON_STRING", 0x00020280);
        name("ECP_P2C_TALK_TEAM_UP_STATUS", 0x00020290);
        name("ECP_P2C_PHONE_CONTROL_CAR", 0x000202A0);
        name("ECP_P2C_PHONE_NOTIFICATION_MESSAGE", 0x000202B0);
        name("ECP_P2C_INPUT_START", 0x000202C0);
        name("ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD", 0x000202D0);
        name("ECP_P2C_SCREEN_EVENT", 0x000202E0);
        name("ECP_P2C_OTA_DOWNLOAD_FROM_PHONE", 0x000202F0);
        name("ECP_P2C_SEND_OTA_RESULT", 0x00020300);
        name("ECP_P2C_START_OTA_FTP_SERVICE_RESULT", 0x00020310);
        name("ECP_P2C_APPSTATUS_SCREEN_LOCKED", 0x00020320);
        name("ECP_P2C_APPSTATUS_SCREEN_UNLOCKED", 0x00020330);
        name("ECP_P2C_NOTIFY_MUSIC_INFO_COVER", 0x00020450);
        name("ECP_P2C_JUMP_TO_CAR_PAGE", 0x00020480);
        name("ECP_SEND_HEART_BEAT", 0x00020FF0);
        name("ECP_R2A_AUTH_HUID", 0x00030110);
        name("ECP_R2A_RVINFO", 0x00030120);
        name("ECP_R2A_MIRROR_START", 0x00030130);
        name("ECP_R2A_MIRROR_STOP", 0x00030140);
        name("ECP_R2A_SCREEN_TOUCH", 0x00030150);
        name("ECP_A2R_SCREEN_EVENT", 0x00040010);
        name("EBT_CONN_TYPE_P2C", 0x00080000);
        name("EBT_P2C_CLIENT_INFO", 0x00080010);
        name("EBT_P2C_REQUEST_BUILD_NET", 0x00080020);
        name("EBT_P2C_NOTIFY_BUILD_NET_FINISH", 0x00080030);
        name("EBT_P2C_NOTIFY_AP_INFO", 0x00080040);
        name("ECP_V2P_VM_INFO", 0x01050010);
        name("ECP_V2P_CHANGE_SETTING", 0x01050014);
        name("ECP_V2P_INSTALL_APP", 0x01050018);
        name("ECP_V2P_GET_PAGE_ICON", 0x0105001A);
        name("ECP_V2P_OPEN_PAGE", 0x0105001E);
        name("MI_M2P_CLIENT_INFO", 0x01060010);
        name("ECP_P2C_AUDIO_TTS_DATA", 0x60000010);
        name("ECP_P2C_AUDIO_VR_DATA", 0x60000020);
        name("ECP_P2C_AUDIO_MUSIC_DATA", 0x60000030);
        name("ECP_P2C_AUDIO_TALKIE_DATA", 0x60000040);
        name("ECP_P2C_CUSTOM_PROTOCOL", 0x60000800);
        name("ECP_P2C_INPUT_SELECTION", 0x70000030);
        name("ECP_P2C_INPUT_TEXT_CHANGE", 0x70000040);
        name("ECP_P2C_UNSUPPORT", 0x80000010);
        name("ECP_PXC_CMD_ERR", 0x80000020);
        name("ECP_PXC_AUTH_FAIL", 0x80000030);
        name("ECP_PXC_AUTH_PENDING", 0x80000040);
    }

    private static void name(String name, int code) {
        CODES.put(name, code);
        NAMES.put(code, name);
    }

    private final Socket control;
    private final Socket reverse;
    private final List<Frame> received = new ArrayList<>();
    private final Map<Integer, byte[]> answers = new ConcurrentHashMap<>();
    private final Thread reverseReader;
    private final Socket mirrorCtrl = new Socket();
    private final Socket mirrorData = new Socket();
    private volatile boolean print = true;
    private volatile String devices = DEFAULT_DEVICES;

    /**
     * The devices the car offers on the phone-controls-car channel (answer to "get-devices"):
     * an air conditioner (A/C, inner loop, power switches; fan speed and temperature ranges) and
     * the windows/trunk (sunroof, left/right front window, trunk; 1 open, 0 close).
     */
    public static final String DEFAULT_DEVICES = "["
            + "{\"did\":\"ac\",\"name\":\"空调\",\"properties\":["
            + switchProperty(1, "A/C") + "," + switchProperty(2, "内循环") + "," + switchProperty(3, "电源") + ","
            + "{\"siid\":4,\"name\":\"风速\",\"controlType\":2,\"controlRange\":{\"max\":7,\"min\":1,\"step\":1}},"
            + "{\"siid\":5,\"name\":\"温度\",\"controlType\":2,\"controlRange\":{\"max\":32,\"min\":16,\"step\":0.5}}]},"
            + "{\"did\":\"win\",\"name\":\"车窗\",\"properties\":["
            + switchProperty(1, "天窗") + "," + switchProperty(2, "左前窗") + "," + switchProperty(3, "右前窗") + ","
            + switchProperty(4, "后备箱") + "]}]";

    private static String switchProperty(int siid, String name) {
        return "{\"siid\":" + siid + ",\"name\":\"" + name + "\",\"controlType\":1,\"controlAbility\":["
                + "{\"name\":\"开\",\"value\":1},{\"name\":\"关\",\"value\":0}]}";
    }

    private CarHeadUnit(Socket control, Socket reverse) {
        this.control = control;
        this.reverse = reverse;
        reverseReader = new Thread(this::serveReverse, "car-reverse");
        reverseReader.setDaemon(true);
        reverseReader.start();
    }

    /** Connects both links to the app on 127.0.0.1. */
    public static CarHeadUnit connect(int port) throws IOException {
        return connect(port, CONTROL, REVERSE);
    }

    /**
     * Connects as another unit of the car, by its pair of link types: the rear-view unit
     * (0x00030000, 0x00040000), the LHU (0x01020000, 0x01010000), the car's VM (0x01050000, 0x01040000),
     * the MCU (0x01060000, 0x01070000), the auto-test tool (0x00033000, 0x00034000).
     */
    public static CarHeadUnit connect(int port, int controlType, int reverseType) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        Socket control = new Socket(loopback, port);
        control.setSoTimeout(15_000);
        Frame hello = exchange(control, controlType, null);
        if (hello.type != controlType + 1) {
            control.close();
            throw new IOException("control link refused: " + hello);
        }
        Socket reverse = new Socket(loopback, port);
        write(reverse.getOutputStream(), reverseType, null);
        Frame ack = read(reverse.getInputStream());
        if (ack.type != reverseType + 1) {
            control.close();
            reverse.close();
            throw new IOException("reverse link refused: " + ack);
        }
        return new CarHeadUnit(control, reverse);
    }

    private static CarHeadUnit sCar;

    /**
     * For the run harness: the one car of this process, connected to the app's link port on
     * first use (both links).
     */
    public static synchronized CarHeadUnit car() throws IOException {
        if (sCar == null || sCar.control.isClosed()) {
            sCar = null;
            // the app's listener starts on a worker thread: retry for up to 10 s
            for (int i = 0; sCar == null; i++) {
                try {
                    sCar = connect(PORT);
                } catch (IOException e) {
                    if (i >= 100) {
                        throw e;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        throw new IOException(ie);
                    }
                }
            }
            System.out.println("[car] connected to 127.0.0.1:" + PORT);
        }
        return sCar;
    }

    /**
     * For the run harness: sends a named car command with a JSON payload ("" for none) on the
     * car() link and returns the app's answer; prints "[car] NAME(0x...) -> app answers ...".
     */
    public static synchronized Frame command(String command, String json) throws IOException {
        return car().send(command, json);
    }

    /** Turns the printing of the app's frames on or off. */
    public CarHeadUnit print(boolean on) {
        print = on;
        return this;
    }

    /** The payload the car answers an app command with (default: none). */
    public void answer(String command, String json) {
        answers.put(code(command), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces the device list (a JSON array) the car answers "get-devices" with. */
    public void devices(String jsonArray) {
        devices = jsonArray;
    }

    /**
     * The car reports a change of its own (a knob turned in the car): an "invoke-action" with
     * aiid 0x2000 and the new values, e.g. notify("123", "ac", 1, "1").
     */
    public Frame notify(String requestId, String did, int siid, String valuesJson) throws IOException {
        return send("ECP_C2P_PHONE_CONTROL_CAR_RESULT", "{\"requestId\":\"" + requestId
                + "\",\"intent\":\"invoke-action\",\"action\":{\"did\":\"" + did + "\",\"siid\":" + siid
                + ",\"aiid\":8192,\"in\":[" + valuesJson + "]}}");
    }

    /** Sends a car command (JSON text payload, may be empty) and returns the app's answer. */
    public Frame send(String command, String json) throws IOException {
        return send(code(command), json == null || json.isEmpty() ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized Frame send(int type, byte[] payload) throws IOException {
        Frame reply = exchange(control, type, payload);
        if (print) {
            System.out.println("[car] " + describe(type) + " -> app answers " + reply);
        }
        return reply;
    }

    /** The frames the app has sent so far, oldest first. */
    public List<Frame> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits for a frame of the named command from the app; null on timeout. */
    public Frame awaitReceived(String command, long timeoutMs) throws InterruptedException {
        int type = code(command);
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Frame f : received) {
                    if (f.type == type) {
                        return f;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /**
     * The car opens its mirror links as a car does: the capture config on the mirror control port
     * (an 800x480 JPEG capture, with the HUID that the app encrypted for the car in its answer to
     * CLIENT_INFO), then the data port asking for the first frame (command 114). The links stay
     * open until close().
     */
    public void openMirror(String encryptedHUID) throws IOException {
        byte[] huid = encryptedHUID.getBytes(StandardCharsets.UTF_8);
        ByteBuffer config = ByteBuffer.allocate(40 + huid.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 16).putShort((short) (32 + huid.length)).putInt(0)
                .putShort((short) 800).putShort((short) 480).putInt(0).putInt(1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putInt(0).put(new byte[8]).put(huid);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mirrorCtrl.connect(new java.net.InetSocketAddress(loopback, MIRROR_CONTROL_PORT), 5000);
        mirrorCtrl.getOutputStream().write(config.array());
        readFully(mirrorCtrl.getInputStream(), 8); // the reply's head (17)
        mirrorData.connect(new java.net.InetSocketAddress(loopback, MIRROR_DATA_PORT), 5000);
        mirrorData.getOutputStream().write(new byte[]{114, 0, 0, 0, 0, 0, 0, 0});
    }

    /** The car sends one command (its 8-byte head, then the body) on the mirror's control link. */
    public void mirrorCommand(int type, byte[] body) throws IOException {
        synchronized (mirrorCtrl) {
            mirrorCtrl.getOutputStream().write(ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) type).putShort((short) body.length).putInt(0).put(body).array());
        }
    }

    /** The car's screen is tapped at x, y: a screen event down (2), then up (1). */
    public void tap(int x, int y) throws IOException {
        for (int action : new int[]{2, 1}) {
            mirrorCommand(32, ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putShort((short) action)
                    .putShort((short) x).putShort((short) y).putShort((short) 0).putShort((short) 0).array());
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (CarHeadUnit.class) {
            if (sCar == this) {
                sCar = null;
            }
        }
        mirrorData.close();
        mirrorCtrl.close();
        control.close();
        reverse.close();
    }

    private void serveReverse() {
        try {
            InputStream in = reverse.getInputStream();
            OutputStream out = reverse.getOutputStream();
            while (!reverse.isClosed()) {
                Frame f = read(in);
                if (f.type == 0) {
                    write(out, 0x80000010, null);
                    continue;
                }
                boolean heartbeat = "ECP_SEND_HEART_BEAT".equals(NAMES.get(f.type));
                if (!heartbeat) {
                    synchronized (received) {
                        received.add(f);
                        received.notifyAll();
                    }
                    if (print) {
                        System.out.println("[car] app sent " + f);
                    }
                }
                if (expectsAnswer(f.type)) {
                    write(out, f.type + 1, answers.get(f.type));
                }
                if ("ECP_P2C_PHONE_CONTROL_CAR".equals(NAMES.get(f.type))) {
                    answerControl(f.text());
                }
            }
        } catch (IOException e) {
            if (print && !reverse.isClosed()) {
                System.out.println("[car] reverse link ended: " + e);
            }
        }
    }

    /**
     * Phone controls car: "get-devices" is answered with the device list, "invoke-action" with a
     * result of status 0 (aiid 0x1001), both as ECP_C2P_PHONE_CONTROL_CAR_RESULT on the control
     * link (from another thread: the reverse reader must not wait for the app).
     */
    private void answerControl(String request) {
        String requestId = jsonString(request, "requestId");
        String intent = jsonString(request, "intent");
        final String reply;
        if ("get-devices".equals(intent)) {
            reply = "{\"requestId\":\"" + requestId + "\",\"intent\":\"get-devices\",\"devices\":" + devices + "}";
        } else if ("invoke-action".equals(intent)) {
            reply = "{\"requestId\":\"" + requestId + "\",\"intent\":\"invoke-action\",\"result\":{\"did\":\""
                    + jsonString(request, "did") + "\",\"siid\":" + jsonNumber(request, "siid")
                    + ",\"aiid\":4097,\"status\":0,\"description\":\"ok\"}}";
        } else {
            return;
        }
        Thread t = new Thread(() -> {
            try {
                send("ECP_C2P_PHONE_CONTROL_CAR_RESULT", reply);
            } catch (IOException e) {
                if (print) {
                    System.out.println("[car] control answer failed: " + e);
                }
            }
        }, "car-control-answer");
        t.setDaemon(true);
        t.start();
    }

    private static String jsonString(String json, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String jsonNumber(String json, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + key + "\"\\s*:\\s*(-?[0-9.]+)").matcher(json);
        return m.find() ? m.group(1) : "0";
    }

    /**
     * The car's side of the Bluetooth (RFCOMM) link-network talk (EBT_* frames, same framing):
     * on a thread of its own until the link ends, each frame of the app is kept and answered with
     * type + 1 and the JSON given for its command name in answers (none if not given).
     */
    public static List<Frame> serveBluetooth(InputStream in, OutputStream out, Map<String, String> answers) {
        List<Frame> frames = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Frame f = read(in);
                    frames.add(f);
                    String json = answers.get(NAMES.get(f.type));
                    write(out, f.type + 1, json == null ? null : json.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ended) {
                // the app closed the link
            }
        }, "car-bluetooth");
        t.setDaemon(true);
        t.start();
        return frames;
    }

    /**
     * The car as Wi-Fi Direct group owner: waits on 127.0.0.1:port for the phone that joined its
     * group (ECP_PXC_MDNS_RESPOND), accepts it ({"status":"true"}) and then links to the app's
     * port as connect(PORT) does; the linked car completes the returned future.
     */
    public static java.util.concurrent.CompletableFuture<CarHeadUnit> acceptPhone(int port) throws IOException {
        java.net.ServerSocket server = new java.net.ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        java.util.concurrent.CompletableFuture<CarHeadUnit> car = new java.util.concurrent.CompletableFuture<>();
        Thread t = new Thread(() -> {
            try (java.net.ServerSocket s = server; Socket phone = s.accept()) {
                Frame hello = read(phone.getInputStream());
                write(phone.getOutputStream(), hello.type + 1, "{\"status\":\"true\"}".getBytes(StandardCharsets.UTF_8));
                car.complete(connect(PORT));
            } catch (IOException e) {
                car.completeExceptionally(e);
            }
        }, "car-p2p");
        t.setDaemon(true);
        t.start();
        return car;
    }

    /** The app waits for an answer except for streams, replies and the listed no-answer types. */
    static boolean expectsAnswer(int type) {
        int top = type & 0xF0000000;
        return top != 0x60000000 && top != 0x80000000 && type != 0x40010
                && type != 0x30020 && type != 0x30030 && type != 0x30040;
    }

    public static int code(String command) {
        String key = command.toUpperCase();
        for (String prefix : new String[]{"", "ECP_C2P_", "ECP_P2C_", "ECP_R2A_", "ECP_", "EBT_P2C_", "MI_M2P_"}) {
            Integer code = CODES.get(prefix + key);
            if (code != null) {
                return code;
            }
        }
        throw new IllegalArgumentException("unknown command " + command);
    }

    public static String describe(int type) {
        String name = NAMES.get(type);
        if (name == null && (type & 1) == 1) {
            name = NAMES.get(type - 1) == null ? null : NAMES.get(type - 1) + "+1";
        }
        return String.format("%s(0x%08X)", name == null ? "?" : name, type);
    }

    /**
     * A client-info JSON of a plain car: head-unit id, channel, flavor 0 (an after-market head
     * unit), a mic and touch.
     */
    public static String clientInfo(String huid, String channel) {
        return "{\"HUID\":\"" + huid + "\",\"HUName\":\"TestCar\",\"channel\":\"" + channel
                + "\",\"pxcVersion\":\"1.0.2\",\"flavor\":0,\"supportFunction\":" + 0x400 + ",\"supportMic\":true,\"supportScreenTouch\":true,"
                + "\"transportType\":2,\"screenType\":1,\"dpi\":160}";
    }

    // framing

    private static Frame exchange(Socket socket, int type, byte[] payload) throws IOException {
        write(socket.getOutputStream(), type, payload);
        return read(socket.getInputStream());
    }

    static void write(OutputStream out, int type, byte[] payload) throws IOException {
        int length = 16 + (payload == null ? 0 : payload.length);
        ByteBuffer head = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(type).putInt(length).putInt(type ^ length).putInt(0);
        synchronized (out) {
            out.write(head.array());
            if (payload != null) {
                out.write(payload);
            }
            out.flush();
        }
    }

    static Frame read(InputStream in) throws IOException {
        byte[] head = readFully(in, 16);
        ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int type = b.getInt();
        int length = b.getInt();
        if ((type ^ length) != b.getInt() || length < 16) {
            throw new IOException("bad frame header");
        }
        return new Frame(type, readFully(in, length - 16));
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        for (int i = 0; i < n; ) {
            int r = in.read(data, i, n - i);
            if (r < 0) {
                throw new IOException("link closed");
            }
            i += r;
        }
        return data;
    }

    public static final class Frame {
        public final int type;
        public final byte[] data;

        Frame(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        public String name() {
            return describe(type);
        }

        /** The payload as UTF-8 text. */
        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            String body = data.length == 0 ? "" : " " + (data.length > 300 ? text().substring(0, 300) + "..." : text());
            return name() + body;
        }
    }

    /** java net.fennora.device.CarHeadUnit [port] COMMAND JSON [COMMAND JSON ...] */
    public static void main(String[] args) throws Exception {
        int i = 0;
        int port = PORT;
        if (args.length > 0 && args[0].matches("\\d+")) {
            port = Integer.parseInt(args[0]);
            i = 1;
        }
        try (CarHeadUnit car = connect(port)) {
            for (; i + 1 < args.length; i += 2) {
                car.send(args[i], args[i + 1]);
            }
            Thread.sleep(1000);
        }
    }
}
