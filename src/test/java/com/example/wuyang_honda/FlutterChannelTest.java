package com.example.wuyang_honda;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1 (app start, Flutter host): the Flutter stand-in carries channel calls both ways the way
 * MainActivity and the run harness use it. The app side sets its MethodChannel handlers on the
 * engine's messenger ("wuyang.channel", "methodChannel"); a caller playing Dart sends remoteScreen,
 * initSDK, getLocation, toListenerPhone, toChatPage through getDartSideMessenger() and gets the
 * handler's answer, an error or notImplemented; the app's own invokeMethod calls reach the Dart
 * side's handler. Also the host's preferences (SharePreferencesUtil) that gate initSdk.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterChannelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static final class Answer implements MethodChannel.Result {
        final List<String> got = new ArrayList<>();

        @Override
        public void success(Object result) {
            got.add("success " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            got.add("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            got.add("notImplemented");
        }
    }

    @Test
    public void dartSideCallsReachTheAppHandlerAndGetItsAnswer() {
        DartExecutor executor = new FlutterEngine(context).getDartExecutor();
        List<MethodCall> seen = new ArrayList<>();
        new MethodChannel(executor.getBinaryMessenger(), "wuyang.channel").setMethodCallHandler((call, result) -> {
            seen.add(call);
            switch (call.method) {
                case "initSDK":
                    result.success(true);
                    break;
                case "getLocation":
                    result.success("{\"lat\":31.2,\"lng\":121.5}");
                    break;
                case "remoteScreen":
                    result.error("denied", "no projection permission", null);
                    break;
                default:
                    result.notImplemented();
            }
        });

        MethodChannel dart = new MethodChannel(executor.getDartSideMessenger(), "wuyang.channel");
        Answer answer = new Answer();
        Map<String, Object> args = new HashMap<>();
        args.put("appKey", "k1");
        dart.invokeMethod("initSDK", args, answer);
        dart.invokeMethod("getLocation", null, answer);
        dart.invokeMethod("remoteScreen", null, answer);
        dart.invokeMethod("toChatPage", null, answer);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, seen.size());
        assertEquals("k1", seen.get(0).argument("appKey"));
        assertEquals("success true", answer.got.get(0));
        assertTrue(answer.got.get(1).contains("121.5"));
        assertEquals("error denied no projection permission", answer.got.get(2));
        assertEquals("notImplemented", answer.got.get(3));
    }

    @Test
    public void callsWithoutHandlerAreNotImplementedAndAppCallsReachDart() {
        DartExecutor executor = new FlutterEngine(context).getDartExecutor();
        Answer answer = new Answer();
        new MethodChannel(executor.getDartSideMessenger(), "methodChannel").invokeMethod("toListenerPhone", null, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("notImplemented", answer.got.get(0));

        List<String> dartSaw = new ArrayList<>();
        new MethodChannel(executor.getDartSideMessenger(), "methodChannel").setMethodCallHandler((call, result) -> {
            dartSaw.add(call.method + " " + call.argument("state"));
            result.success("ok");
        });
        Answer appAnswer = new Answer();
        Map<String, Object> args = new HashMap<>();
        args.put("state", "ringing");
        new MethodChannel(executor.getBinaryMessenger(), "methodChannel").invokeMethod("phoneState", args, appAnswer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("phoneState ringing", dartSaw.get(0));
        assertEquals("success ok", appAnswer.got.get(0));
    }

    @Test
    public void consentIsKeptInTheHostPreferences() {
        SharePreferencesUtil prefs = new SharePreferencesUtil(context);
        assertFalse(prefs.getValue("isAgree", false));
        prefs.setValue("isAgree", true);
        assertTrue(new SharePreferencesUtil(context).getValue("isAgree", false));
        assertTrue(context.getSharedPreferences("wuyang_honda", Context.MODE_PRIVATE).getBoolean("isAgree", false));
    }
}
