/*
 * Drives the accessory path end to end. It first checks that the manifest routes the attach intent
 * to MainActivity with the accessory filter as meta-data. Then, for each accessory, grant replays
 * attach, permission grant and the permission broadcast. Both accessories share the
 * AccessoryManager singleton and its failure callback, so the non-car accessory goes first and
 * must leave no failure before the car's is tried. Success shows as an empty failure list and as
 * LinkPort accepting a connection at the end.
 */
package net.fennora.sytaren;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.example.wuyang_honda.MainActivity;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ecsdk.CarLinkTest;
import net.fennora.sytaren.ecsdk.LinkPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * USB accessory: the car, as USB host, attaches the phone as its accessory; the system
 * gives the attach intent to MainActivity (its accessory filter names the car), and the intent,
 * as MainActivity.initLink hands it on, makes the app ask for the accessory permission, and the
 * user's grant opens the car's accessory (it matches res/xml/accessory_filter) and starts the ADB
 * link over it (JAdbd, its native library a stand-in here): the app's link port opens and the car
 * reaches it, as an ADB forward does. An accessory that is not a car is never opened (the car's,
 * after it, could not be: one accessory is served at a time).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class UsbAccessoryTest {

    @Test
    public void grantedCarAccessoryStartsTheLinkThatTheCarReaches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        LinkPort.hold();
        EcManager.getManager().init(); // as MainActivity.initLink does
        // Resolving the attach intent within this package with GET_META_DATA exposes the
        // activity's meta-data, where the filter resource is stored under the action name.
        ResolveInfo start = app.getPackageManager().resolveActivity(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(MainActivity.class.getName(), start.activityInfo.name);
        assertEquals(R.xml.accessory_filter,
                start.activityInfo.metaData.getInt(UsbManager.ACTION_USB_ACCESSORY_ATTACHED));
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        List<String> failures = new ArrayList<>();
        // Each failure is recorded as its code and message, so an assertion failure prints what
        // went wrong.
        AccessoryManager.getInstance().setUsbConnectCallback(new AccessoryManager.UsbConnectCallback() {
            @Override
            public void usbConnectFail(int code, String msg) {
                failures.add(code + " " + msg);
            }
        });

        // The manufacturer and model of this accessory are not the car's; granting it must produce
        // no failure report either.
        UsbAccessory other = new UsbAccessory("Acme", "Dock", "", "1.0", "", "S0");
        grant(app, usb, other);
        assertEquals(Collections.emptyList(), failures);

        UsbAccessory car = new UsbAccessory("Fennora", "CarLink", "head unit", "1.0", "", "S1");
        grant(app, usb, car);
        assertEquals(Collections.emptyList(), failures);
        // Connecting to the link port and closing at once shows that the port answers after the
        // car's accessory is opened.
        LinkPort.connect().close();
    }

    /** The car attaches the accessory, the app asks for permission and the user grants it. */
    private static void grant(Application app, UsbManager usb, UsbAccessory accessory) {
        // The shadow UsbManager lists the accessory as attached before the intent is handled.
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        AccessoryManager.getInstance().onReceiveIntent(app, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory), true);
        // The grant is recorded in the shadow before the broadcast that reports it is sent.
        shadowOf(usb).grantPermission(accessory);
        // The broadcast carries the app's permission action and the user's consent, as the system
        // sends it after the permission dialog.
        app.sendBroadcast(new Intent("net.fennora.sytaren.action.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Receivers and posted work run on the main looper, so it is idled before the next
        // accessory or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
