package com.example.wuyang_honda;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import net.fennora.device.CarHeadUnit;
import net.fennora.server.MakerServer;
import net.fennora.server.group.GroupRideServer;
import net.fennora.server.im.TalkieServer;
import net.fennora.sytaren.ecsdk.LinkPort;
import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.UpdateApkService;
import net.fennora.sytaren.common.base.IBaseActivityImpl;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.ecsocksserver.SocksService;
import net.fennora.sytaren.mirror.custom.CarHomeSetup;
import net.fennora.sytaren.theme.ThemeManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, as README's run command plays it (not a test: surefire runs it only when
 * named, -Dtest=AppRun). Robolectric creates the Application from the manifest, the launcher starts
 * MainActivity, and this class plays the Flutter side: each word of -Drun.args is a channel call
 * ("method" or "method=JSON-arguments") sent through the Flutter stand-in's Dart-side messenger,
 * and its answer is printed. Activities that the app starts are followed; at the end the activity
 * on top, its visible views and a PNG of its window (target/run/top.png) are printed.
 * A word "car:COMMAND" or "car:COMMAND=JSON" is sent by the car head unit stand-in instead, on
 * the app's link port, and the app's answer is printed; "car:mirror" has the car open the mirror
 * link and start the picture, "car:tap=X,Y" taps the car's screen there, and the end prints the
 * car display's views too (PNG target/run/car.png). A word "click:ID" taps the view of that id
 * name on the activity on top (the user, e.g. click:bt_start on the permission guide); a screen
 * that the app asks a result of and that is not here (a system one) answers OK, as the user grants
 * it. The server stand-ins (the maker's HTTP
 * server, the talkie and group-ride servers) run on loopback, and the app is pointed at them
 * through its server setting. The SDK's licence check stays in force and refuses (there is no
 * licence file), so MyApplication leaves the car link off; the run begins behind that check with
 * what the SDK's start does after it: the theme packs, and the link service listening on the link
 * port before the first car command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RunWifiP2pManager.class)
public class AppRun {
    /** Calls that MainActivity handles on "methodChannel"; the others go to "wuyang.channel". */
    private static final List<String> METHOD_CHANNEL_CALLS = List.of("toListenerPhone", "toChatPage");

    /**
     * the activity clicks go to and whose started activities are followed; it moves as the app
     * opens screens.
     */
    private Activity top;
    /**
     * the link service is started once, before the first car command, and never again.
     */
    private boolean linkListening;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        startServers();
        // the app's bound services: Robolectric hands bindService a service's binder only when told so
        for (Class<? extends Service> service : List.of(SocksService.class, UpdateApkService.class)) {
            // setupService creates the service, so the binder handed to bindService comes from a
            // created service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                    new ComponentName(app, service), Robolectric.setupService(service).onBind(null));
        }
        // behind the refused licence check, as EcManager.preInit does after it
        ActivityStackManager.getInstance().onCreate(app);
        // the user has granted the permissions that the manifest asks for
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // the theme packs are set up before the launcher starts, as the SDK's start does after its
        // licence check.
        ThemeManager.get().init(app, null);
        CarHomeSetup.register(app); // the car home's layouts and widgets
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.example.wuyang_honda.MainActivity");
        try {
            top = start(launcher);
        } catch (ClassNotFoundException e) {
            System.out.println("MainActivity is not in the build yet: it waits for the files of "
                    + "src/main/java that it uses and that build/lists/*.txt do not name yet");
            return;
        }
        idle(1100); // MainActivity sets its channel handlers one second after onCreate
        BinaryMessenger dart = ((FlutterActivity) top).getFlutterEngine().getDartExecutor().getDartSideMessenger();
        // the app's calls to the Flutter side are printed and answered with a null success, so the
        // app gets a reply and not notImplemented.
        new MethodChannel(dart, "wuyang.channel").setMethodCallHandler((call, result) -> {
            System.out.println("app -> flutter: " + call.method + " " + call.arguments);
            result.success(null);
        });
        new MethodChannel(dart, "methodChannel").setMethodCallHandler((call, result) -> {
            System.out.println("app -> flutter: " + call.method + " " + call.arguments);
            result.success(null);
        });
        // words are split on whitespace, so JSON arguments must hold no spaces; an empty or blank
        // run.args sends nothing.
        String args = System.getProperty("run.args", "").trim();
        for (String word : args.isEmpty() ? new String[0] : args.split("\\s+")) {
            call(dart, word);
            // after each word the looper runs and any started screen becomes top, so a following
            // click: word reaches the new screen.
            idle(500);
            followStartedActivities(app);
        }
        printTop();
    }

    /** The server stand-ins on this machine, and the app's setting that points at them. */
    private static void startServers() {
        String url = MakerServer.start().url();
        System.out.println("maker server stand-in: " + url);
        TalkieServer.get();
        GroupRideServer.get();
        try {
            Object debug = Class.forName("net.fennora.sytaren.common.debug.DebugManager").getMethod("get").invoke(null);
            debug.getClass().getMethod("setServerUrl", String.class).invoke(debug, url);
        } catch (ReflectiveOperationException e) {
            System.out.println("the server setting (DebugManager) is not in the build yet");
        }
    }

    private void call(BinaryMessenger dart, String word) throws Exception {
        if (word.startsWith("click:")) {
            // the name is looked up as an id of the top activity's package; an unknown name gives
            // 0.
            int id = top.getResources().getIdentifier(word.substring(6), "id", top.getPackageName());
            System.out.println("user taps: " + word.substring(6));
            top.findViewById(id).performClick();
            return;
        }
        if (word.startsWith("car:")) {
            int eq = word.indexOf('=');
            // the command runs from after "car:" to the first '='; "car:tap=10,20" gives "tap"
            // with "10,20".
            String command = word.substring(4, eq < 0 ? word.length() : eq);
            if (!linkListening) {
                linkListening = true;
                LinkPort.listen(); // behind the licence check, as EcManager.startPXC does
            }
            System.out.println("car -> app: " + command);
            if (command.equals("mirror")) {
                openMirror();
            } else if (command.equals("tap")) { // car:tap=X,Y on the car's screen
                // "10,20" taps x 10, y 20 on the car's screen.
                String[] xy = word.substring(eq + 1).split(",");
                CarHeadUnit.car().tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            } else {
                // a command without '=' is sent with empty arguments.
                CarHeadUnit.command(command, eq < 0 ? "" : word.substring(eq + 1));
            }
            // sleeping lets the link threads run in real time, and idling runs what they post to
            // the main thread; ten rounds give about a second of each.
            for (int i = 0; i < 10; i++) { // the app takes the car's words on its link threads
                Thread.sleep(100);
                idle(100);
            }
            return;
        }
        int eq = word.indexOf('=');
        // "initSDK" calls initSDK with null arguments; "toChatPage=[\"Ann\",\"42\"]" calls
        // toChatPage with a list of two strings.
        String method = eq < 0 ? word : word.substring(0, eq);
        Object arguments = eq < 0 ? null : parse(word.substring(eq + 1));
        // only the names in METHOD_CHANNEL_CALLS go to "methodChannel"; every other method, known
        // or not, goes to "wuyang.channel".
        String channel = METHOD_CHANNEL_CALLS.contains(method) ? "methodChannel" : "wuyang.channel";
        System.out.println("flutter -> app: " + channel + " " + method + " " + arguments);
        new MethodChannel(dart, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { System.out.println("  answer: " + result); }
            @Override public void error(String code, String message, Object details) {
                System.out.println("  error: " + code + " " + message); }
            @Override public void notImplemented() { System.out.println("  answer: notImplemented"); }
        });
    }

    /**
     * The car opens the mirror link and starts the picture (as CarTouchTest does); behind the
     * refused licence check, the user has agreed to the car and the car has the HUID that the
     * app's answer to its CLIENT_INFO carries. Waits until the car display shows and takes touch.
     */
    private void openMirror() throws Exception {
        CarHeadUnit car = CarHeadUnit.car();
        // the mirror link must be open before the car sends its start of the picture.
        LinkPort.openMirror(car);
        car.mirrorCommand(112, new byte[0]); // the car starts the picture
        Thread heartbeat = new Thread(() -> { // the car's heartbeat on the mirror link, every 3 s
            try {
                while (true) {
                    Thread.sleep(3000);
                    car.mirrorCommand(64, new byte[0]);
                }
            } catch (Exception linkEnded) {
                // the run ends
            }
        }, "car-mirror-heartbeat");
        // a daemon thread, so the endless heartbeat does not keep the JVM alive after the run.
        heartbeat.setDaemon(true);
        heartbeat.start();
        // the car display shows; the touch state starts with the first frame, which Robolectric
        // leaves empty: the app sends it after its wait (10 s)
        for (int i = 0; i < 150 && !MediaProjectService.getInstance().isProjectionConnected(); i++) {
            Thread.sleep(100);
            idle(100);
        }
    }

    private static MirrorBasePresentation carDisplay() {
        // presentation 0 is the car display; it may be null, which printTop checks.
        return IBaseActivityImpl.getInstance(RuntimeEnvironment.getApplication()).getPresentation(0);
    }

    /**
     * "[...]" becomes a List, "{...}" a JSONObject, anything else the trimmed text itself; "5"
     * stays the string "5".
     */
    private static Object parse(String json) throws Exception {
        json = json.trim();
        if (json.startsWith("[")) {
            JSONArray a = new JSONArray(json);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(a.get(i));
            return list;
        }
        if (json.startsWith("{")) return new JSONObject(json);
        return json;
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, and makes it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        System.out.println("started: " + cls.getName());
        return controller.get();
    }

    private void followStartedActivities(Application app) throws ClassNotFoundException {
        Intent next;
        // starts made through the application and through the top activity are both drained; top
        // changes as screens open, so each new top's starts are checked too.
        while ((next = shadowOf(app).getNextStartedActivity()) != null || (next = shadowOf(top).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                // an intent with no component is resolved through the package manager; system
                // screens do not resolve here.
                next.setComponent(next.resolveActivity(app.getPackageManager()));
            }
            if (next.getComponent() == null) {
                System.out.println("started (no activity here): " + next);
                try {
                    // receiveResult throws when top never asked a result for this intent, and such
                    // an intent is then dropped.
                    shadowOf(top).receiveResult(next, Activity.RESULT_OK, null);
                    System.out.println("  answered OK");
                    idle(500);
                } catch (RuntimeException notForResult) {
                    // started without asking a result
                }
                continue;
            }
            top = start(next);
            idle(500);
        }
    }

    private static void idle(long millis) {
        // only the looper's clock moves; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void printTop() throws Exception {
        System.out.println("top activity: " + top.getClass().getName());
        printWindow(top.getWindow().getDecorView(), "target/run/top.png");
        MirrorBasePresentation car = carDisplay();
        if (car != null && car.isShowing()) {
            System.out.println("car display: " + car.getClass().getName());
            printWindow(car.getWindow().getDecorView(), "target/run/car.png");
        }
    }

    private void printWindow(View root, String file) throws Exception {
        printViews(root, "  ");
        // a window never laid out has size 0, which createBitmap refuses, so at least 1x1 is
        // drawn.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(file);
        // target/run is made if missing, relative to the working directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath() + " (" + w + "x" + h + ")");
    }

    private void printViews(View v, String indent) {
        // views that are not visible are skipped with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #" + v.getId();
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printViews(g.getChildAt(i), indent + "  ");
        }
    }
}
