/*
 * Starts a QrScanView in a plain Robolectric activity with camera and location permissions
 * granted. It then passes one decoded code to RemoteView.onCodeSeen and counts the calls of the
 * view's action listener. The main looper is idled after setup and after the code so posted work
 * runs before the assertions, and onDestroy is called at the end.
 */
package net.fennora.sytaren.qr;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.huawei.hms.hmsscankit.RemoteView;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * QR scanning: once the camera permission is there the scan view starts the scanner
 * (the scan kit's stand-in), and the code it sees is read as the car's link data; a code that
 * names no car device ends the scan (the help page follows) instead of connecting.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanViewTest {

    @Test
    public void codeWithoutDeviceNameEndsTheScan() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // Clearing sInstance before onCreate gives this test a fresh ActivityStackManager instead
        // of one left over from another test.
        ReflectionHelpers.setStaticField(ActivityStackManager.class, "sInstance", null);
        ActivityStackManager.getInstance().onCreate(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> actions = new ArrayList<>();

        QrScanView scanView = new QrScanView(activity);
        activity.setContentView(scanView);
        // Each call of the listener records finish, so the list size counts how often the scan was
        // ended.
        scanView.setOnActionListener(() -> actions.add("finish"));
        // The view is told its host was created with no saved state.
        scanView.onActivityCreated(null);
        shadowOf(Looper.getMainLooper()).idle();

        // The code carries an sn parameter but no device name, the case that must end the scan.
        RemoteView.onCodeSeen("https://example.com/link?sn=SN0001");
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback is expected: the scan is ended once, not repeatedly.
        assertEquals(1, actions.size());
        assertTrue(actions.contains("finish"));
        scanView.onDestroy();
    }
}
