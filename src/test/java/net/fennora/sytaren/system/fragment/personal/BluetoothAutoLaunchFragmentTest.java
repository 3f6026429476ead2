/*
 * Tests the Bluetooth auto-launch page and the broadcast path that starts the app. pairTheCar
 * resets MainApplication and the ActivityStackManager singleton, turns the shadow adapter on, and
 * bonds a single audio/video device at CAR. open then adds BluetoothAutoLaunchFragment to a fresh
 * container in a Host with commitNow. The first test switches auto-launch on, picks the car and
 * destroys the host. It then sends connection broadcasts for another address and for CAR, and
 * expects an app start only for CAR. The second test brings the page back from the back stack,
 * turns Bluetooth off and expects an empty list showing the not-open text.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.system.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bluetooth auto-launch: the page lists the phone's bonded car audio devices; the user
 * switches auto-launch on and picks the car, and when that car's Bluetooth links later while the
 * app is not running, the app is started (and not for another device).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothAutoLaunchFragmentTest {
    /**
     * The other address in the tests differs from this one only in its last byte, so telling the
     * two apart needs the whole address.
     */
    private static final String CAR = "00:11:22:33:44:77";

    /** The app's own activities host this page. */
    public static class Host extends BaseActivity {
    }

    /**
     * Builds a connection-state-changed broadcast carrying the remote device for the given address
     * and STATE_CONNECTED as the new state; no previous-state extra is set.
     */
    private static Intent linked(String address) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        intent.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED);
        return intent;
    }

    /** The app runs with Bluetooth on and the car's audio unit paired. */
    private static BluetoothAdapter pairTheCar() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(ActivityStackManager.class, "sInstance", null);
        ActivityStackManager.getInstance().onCreate(RuntimeEnvironment.getApplication());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice car = adapter.getRemoteDevice(CAR);
        shadowOf(car).setName("CarAudio");
        // BluetoothClass is built by reflection with the AUDIO_VIDEO major class, since the device
        // needs a class and no public constructor takes one.
        shadowOf(car).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.AUDIO_VIDEO)));
        // This is the only bonded device, so a list count of 1 in the tests means the car was
        // listed.
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        return adapter;
    }

    /** The page opens in the host's container. */
    private static BluetoothAutoLaunchFragment open(Host host) {
        FrameLayout container = new FrameLayout(host);
        // Host sets no content of its own, so a container with a generated id is made to hold the
        // page.
        container.setId(android.view.View.generateViewId());
        host.setContentView(container);
        BluetoothAutoLaunchFragment page = new BluetoothAutoLaunchFragment();
        // commitNow runs the transaction at once, so the page has a view when open returns.
        host.getSupportFragmentManager().beginTransaction().add(container.getId(), page).commitNow();
        return page;
    }

    @Test
    public void chosenCarStartsTheAppWhenItLinks() {
        pairTheCar();
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        BluetoothAutoLaunchFragment page = open(host);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = page.getView().findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        ((CheckBox) page.getView().findViewById(R.id.cb_auto_launch_toggle)).setChecked(true);
        // One second of looper time lets any delayed work posted by the toggle run before the row
        // is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(list).performItemClick(0);
        // The host is paused, stopped and destroyed so the app has no running activity when the
        // broadcasts arrive; recorded starts are then cleared, so the checks below see only starts
        // caused by the broadcasts.
        controller.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // the manifest's BluetoothAutoLaunchReceiver gets the system's link broadcast
        RuntimeEnvironment.getApplication().sendBroadcast(linked("00:11:22:33:44:88"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A link from the other device must start nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        RuntimeEnvironment.getApplication().sendBroadcast(linked(CAR));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("app not started", started);
        // Only the package of the started component is checked, so any activity of the app passes.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), started.getComponent().getPackageName());
    }

    @Test
    public void pageBackFromTheBackStackStillFollowsTheBluetoothSwitch() {
        BluetoothAdapter adapter = pairTheCar();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BluetoothAutoLaunchFragment page = open(host);
        // another page opens over it and the user comes back
        host.getSupportFragmentManager().beginTransaction().replace(page.getId(), new Fragment()).addToBackStack(null).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = page.getView().findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());

        // The adapter is switched off and the STATE_OFF broadcast is sent as well; the returned
        // page must react by emptying its list and showing the not-open text in the empty view.
        shadowOf(adapter).setEnabled(false);
        host.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(host.getString(R.string.bluetooth_not_open), ((TextView) list.getEmptyView()).getText().toString());
    }
}
