package net.fennora.sytaren.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another phone app binds the SDK service (DataService) and reports its status; only a
 * caller holding fennora.sdk.permission.DATA_SERVICE gets the binder, and a foreground report
 * makes it the package whose screen goes to the car (ECSDKService).
 */
@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    private static final String PERMISSION = "fennora.sdk.permission.DATA_SERVICE";

    @Test
    public void sdkClientBindsWithPermissionAndBecomesCurrentApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the system binds only a caller holding the permission (android:permission in the manifest)
        assertEquals(PERMISSION, app.getPackageManager().getServiceInfo(new ComponentName(app, DataService.class), 0).permission);
        // onBind runs in the app's own identity, not the client's, so it hands out the binder
        IBinder binder = Robolectric.setupService(DataService.class).onBind(new Intent());
        assertNotNull(binder);
        IRemoteService remote = IRemoteService.Stub.asInterface(binder);
        try {
            remote.setAppStatus("com.example.maps", true);
            fail("called without " + PERMISSION);
        } catch (SecurityException expected) {
            // each binder call checks its caller
        }

        shadowOf(app).grantPermissions(PERMISSION);
        remote.setAppStatus("com.example.maps", true);
        assertEquals("com.example.maps", ECSDKService.getInstance().getCurrentPackageName());
        remote.setAppStatus("com.example.music", false);
        assertEquals("com.example.maps", ECSDKService.getInstance().getCurrentPackageName());
    }

    @Test
    public void clientWhoseProcessDiedIsDroppedAndTheOthersStillHear() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        IRemoteService remote = IRemoteService.Stub.asInterface(Robolectric.setupService(DataService.class).onBind(new Intent()));
        Client maps = new Client(false);
        Client music = new Client(false);
        remote.setCallback("com.example.maps", false, maps);
        remote.setCallback("com.example.gone", false, new Client(true));
        remote.setCallback("com.example.music", false, music);

        ECSDKService.getInstance().setConnectStatus(true);
        assertEquals(Boolean.TRUE, maps.connected);
        assertEquals(Boolean.TRUE, music.connected);
        assertFalse(ECSDKService.getInstance().getAIDLCallback().containsKey("com.example.gone"));
    }

    /** Another app's callback; one whose process has died answers every call with DeadObjectException. */
    private static class Client extends IDataCallback.Stub {
        final boolean dead;
        Boolean connected;

        Client(boolean dead) {
            this.dead = dead;
        }

        private void call() throws RemoteException {
            if (dead) {
                throw new DeadObjectException();
            }
        }

        @Override public void sendCaptureConfig(int width, int height, Surface surface) throws RemoteException { call(); }
        @Override public void onConnectStatusChange(boolean connected) throws RemoteException { call(); this.connected = connected; }
        @Override public boolean isPresentationShow() throws RemoteException { call(); return false; }
        @Override public boolean isReceiveAudioData() throws RemoteException { call(); return false; }
        @Override public void sendSharedMemory(SharedMemory memory) throws RemoteException { call(); }
        @Override public void sendMemoryFile(ParcelFileDescriptor fd, int length) throws RemoteException { call(); }
        @Override public void sendTouchEvent(MotionEvent event) throws RemoteException { call(); }
    }
}
