/*
 * Drives the permission flows under Robolectric. The first test goes from the Flutter channel call
 * through the guide's start button, grants each system permission request in turn, and checks
 * their order, the role request and the activity opened at the end. The second fakes an Android 11
 * device on which only the phone state is missing, and checks that the manager asks for that alone
 * without reporting early.
 */
package com.example.screen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.example.wuyang_honda.MainActivity;

import net.fennora.sytaren.EcActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ecsdk.CarLinkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Permission flows: the Flutter host's remoteScreen call opens the remote screen, whose
 * permission guide's start button runs the danger-permission chain
 * (location, background location, camera, microphone, phone state, one request each as the user
 * grants them), then the call-screening role, and opens the car-link home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class PermissionFlowTest {

    @Test
    public void guideRequestsEachPermissionThenOpensHome() {
        // behind the SDK's refused licence check, as EcManager.preInit leaves it
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper's clock by 1.1 s, so work that MainActivity posted with delays
        // runs before the channel call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Sends the call from the Dart side of the engine's messenger, as Flutter code would.
        new MethodChannel(main.getFlutterEngine().getDartExecutor().getDartSideMessenger(), "wuyang.channel")
                .invokeMethod("remoteScreen", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the remote screen from the intent that MainActivity started in answer to the
        // call.
        RemoteScreenActivity activity = Robolectric.buildActivity(RemoteScreenActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(net.fennora.sytaren.ec.R.id.bt_start).performClick();

        ShadowActivity shadow = shadowOf(activity);
        List<String> asked = new ArrayList<>();
        ShadowActivity.IntentForResult ask;
        // the user grants each system permission request
        while ((ask = shadow.getNextStartedActivityForResult()).intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
            String[] names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            // Only the first name is recorded, so a request carrying several permissions counts
            // once, under its first name.
            asked.add(names[0]);
            shadowOf(activity.getApplication()).grantPermissions(names);
            // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every name
            // is reported granted, in line with the grant above.
            shadow.receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        }
        assertEquals(Arrays.asList("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION",
                "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"), asked);

        // then the call-screening role; whatever the answer, the car-link home opens
        assertEquals("android.app.role.CALL_SCREENING", ask.intent.getStringExtra("android.intent.extra.ROLE_NAME"));
        // Refusing the role must still lead on to the home; the 200 ms idle lets work posted with
        // up to that delay run before the check.
        shadow.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(EcActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void android11PhoneIsAskedForPhoneState() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // the user has granted the chain's earlier groups, not the phone state
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten by reflection to 30 (Android 11); the finally block restores it
        // so later tests in the same run see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            List<Boolean> phoneStateResults = new ArrayList<>();
            new DangerPermissionManager().requestPermission(activity,
                    (standardLocation, backgroundLocation, readPhoneState) -> phoneStateResults.add(readPhoneState));
            // No callback has come yet, because with a request still open the manager has not
            // reported a result.
            assertEquals(Collections.emptyList(), phoneStateResults);
            ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
            // Location, camera and microphone are already granted, so the single request names
            // only the phone state.
            assertEquals(Collections.singletonList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(
                    ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
