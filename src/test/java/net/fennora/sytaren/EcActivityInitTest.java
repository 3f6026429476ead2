package net.fennora.sytaren;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone home's start on a MIUI 13 phone: the home first shows the "open the network" dialog,
 * and the startup checks go on when it closes. A home closed while the dialog still shows takes
 * the dialog with it and ends without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class EcActivityInitTest {

    @Test
    public void homeClosedUnderTheNetworkDialogOnMiui13() {
        String manufacturer = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V130");
        try {
            Application app = RuntimeEnvironment.getApplication();
            MainApplication.setInstance(app);
            net.fennora.sytaren.utils.Config.preInit(app, "sdk", ""); // as EcManager.initSdk does
            ThemeManager.get().init(app, null); // as EcManager.preInit does after the licence check
            ActivityController<EcActivity> home = Robolectric.buildActivity(EcActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle(); // the network dialog shows

            home.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle(); // and closes with the home
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
    }
}
