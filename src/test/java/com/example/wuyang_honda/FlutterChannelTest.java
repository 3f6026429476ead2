/*
 * Checks that the launcher intent resolves to MainActivity and that the activity's Flutter
 * channels answer calls from the Dart side. A handler registered on the Dart-side messenger
 * records what the Android side sends back, so the reply to getLocation shows up as a method call
 * with its argument. The test then sends remoteScreen, initSDK and toChatPage. It checks their
 * effects: an activity start, a stored consent flag, and a final broadcast that carries the chat
 * title and the user's name.
 */
package com.example.wuyang_honda;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.example.screen.RemoteScreenActivity;

import net.fennora.sytaren.ecsdk.CarLinkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App start, Flutter host: the launcher opens MainActivity; the Flutter side's calls reach
 * its handlers a second after the start: getLocation is answered with "lat|lon" (no fix yet),
 * remoteScreen opens the remote screen (permission guide, then the car-link home), initSDK stores
 * the user's consent and starts the SDKs, after which toChatPage opens the customer-service chat
 * with the user's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class FlutterChannelTest {

    @Test
    public void launcherOpensTheFlutterHostThatAnswersItsCalls() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolving through the package manager tests the manifest's launcher filter, not just
        // that the class can be built.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The handlers respond only about a second after start, so the looper is advanced 1100 ms
        // before any call.
        idle(1100);
        BinaryMessenger dart = main.getFlutterEngine().getDartExecutor().getDartSideMessenger();
        List<String> calledBack = new ArrayList<>();
        // Registered on the Dart-side messenger, this handler receives what the Android side
        // invokes back, and records the method and argument as one string.
        new MethodChannel(dart, "wuyang.channel").setMethodCallHandler((call, result) -> {
            calledBack.add(call.method + " " + call.arguments);
            result.success(null);
        });

        MethodChannel channel = new MethodChannel(dart, "wuyang.channel");
        channel.invokeMethod("getLocation", null);
        channel.invokeMethod("remoteScreen", null);
        idle(100);
        // With no location fix the reply is 0.0|0.0; remoteScreen sends nothing back, so the list
        // holds only the getLocation entry.
        assertEquals(Arrays.asList("getLocation 0.0|0.0"), calledBack);
        assertEquals(RemoteScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        channel.invokeMethod("initSDK", null);
        // toChatPage uses a second channel name; the first list entry is expected back as the
        // sourceUrl extra of the chat broadcast.
        new MethodChannel(dart, "methodChannel").invokeMethod("toChatPage", Arrays.asList("Ann", "42"));
        idle(100);
        assertTrue(new SharePreferencesUtil(app).getValue("isAgree", false));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, since startup may have sent others before it.
        Intent chat = sent.get(sent.size() - 1);
        assertEquals("在线客服", chat.getStringExtra("title"));
        assertEquals("Ann", chat.getStringExtra("sourceUrl"));
    }

    /**
     * Runs the main-looper tasks that are due within the given number of milliseconds.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
