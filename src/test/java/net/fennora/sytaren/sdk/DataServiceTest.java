package net.fennora.sytaren.sdk;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: another phone app binds the SDK service (DataService) and reports its status; only a
 * caller holding fennora.sdk.permission.DATA_SERVICE gets the binder, and a foreground report
 * makes it the package whose screen goes to the car (ECSDKService).
 */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    private static final String PERMISSION = "fennora.sdk.permission.DATA_SERVICE";

    @Test
    public void sdkClientBindsWithPermissionAndBecomesCurrentApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataService service = Robolectric.setupService(DataService.class);
        try {
            // Without DATA_SERVICE granted, onBind itself throws SecurityException, so a caller
            // never receives a binder to call.
            service.onBind(new Intent());
            fail("bound without " + PERMISSION);
        } catch (SecurityException expected) {
            // refused before any binder is made
        }

        // The permission is granted to the test application, and the same service instance then
        // binds.
        shadowOf(app).grantPermissions(PERMISSION);
        IBinder binder = service.onBind(new Intent());
        assertNotNull(binder);
        IRemoteService remote = IRemoteService.Stub.asInterface(binder);
        remote.setAppStatus("com.example.maps", true);
        assertEquals("com.example.maps", ECSDKService.getInstance().getCurrentPackageName());
        // A background report for another package leaves the current package as it was; only a
        // foreground report changes it.
        remote.setAppStatus("com.example.music", false);
        assertEquals("com.example.maps", ECSDKService.getInstance().getCurrentPackageName());
    }
}
