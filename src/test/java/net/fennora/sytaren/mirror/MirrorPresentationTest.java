package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;

import net.fennora.custom.home.CustomHomeSdk;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.VirtualScreenRootManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.custom.CustomScreenDefaultLand;
import net.fennora.sytaren.mirror.custom.CustomScreenDefaultPort;
import net.fennora.sytaren.mirror.custom.CustomScreenLandList;
import net.fennora.sytaren.mirror.custom.CustomScreenPhonePort;
import net.fennora.sytaren.mirror.custom.CustomScreenSmallMapWideLand;
import net.fennora.sytaren.mirror.custom.CustomScreenWideLand;
import net.fennora.sytaren.mirror.custom.WidgetAirConditioner;
import net.fennora.sytaren.mirror.custom.WidgetAirConditioner3_2;
import net.fennora.sytaren.mirror.custom.WidgetCarControl;
import net.fennora.sytaren.mirror.custom.WidgetMapBig;
import net.fennora.sytaren.mirror.custom.WidgetMapHud;
import net.fennora.sytaren.mirror.custom.WidgetMapInfo;
import net.fennora.sytaren.mirror.custom.WidgetMapSmall;
import net.fennora.sytaren.mirror.custom.WidgetMirror;
import net.fennora.sytaren.mirror.custom.WidgetMusic;
import net.fennora.sytaren.mirror.custom.WidgetMusic_32;
import net.fennora.sytaren.mirror.custom.WidgetTirePressure;
import net.fennora.sytaren.mirror.custom.WidgetTwin;
import net.fennora.sytaren.mirror.custom.WidgetWeather;
import net.fennora.sytaren.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 23 (car home): the presentation on the car's display (made as PresentationCreator makes it)
 * builds the car home root for a car that is neither DA nor FWNCC (the split-screen home with its
 * dock), and a second presentation on the same display reuses that root.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorPresentationTest {

    @Test
    public void carDisplayShowsTheSplitHome() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        // the themes, the custom home layouts and widgets, set up as EcManager's start does
        ThemeManager.get().init(activity.getApplication(), null);
        CustomHomeSdk.INSTANCE.init(activity.getApplication());
        CustomHomeSdk.INSTANCE.registerCustomLayouts(new Class<?>[]{CustomScreenDefaultLand.class, CustomScreenDefaultPort.class,
                CustomScreenPhonePort.class, CustomScreenWideLand.class, CustomScreenSmallMapWideLand.class, CustomScreenLandList.class});
        CustomHomeSdk.INSTANCE.registerCustomWidget(new Class<?>[]{WidgetMapBig.class, WidgetMapSmall.class, WidgetWeather.class,
                WidgetMusic.class, WidgetMirror.class, WidgetTwin.class, WidgetMapInfo.class, WidgetMapHud.class, WidgetCarControl.class,
                WidgetTirePressure.class, WidgetAirConditioner.class, WidgetAirConditioner3_2.class, WidgetMusic_32.class});
        int displayId = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        Display display = activity.getSystemService(DisplayManager.class).getDisplay(displayId);
        // the app's own virtual display for the car is private
        shadowOf(display).setFlags(Display.FLAG_PRIVATE | Display.FLAG_PRESENTATION);

        MirrorPresentation presentation = new MirrorPresentation(activity, display, 0, displayId);
        presentation.show();
        shadowOf(Looper.getMainLooper()).idle();

        View home = VirtualScreenRootManager.get().getVirtualScreenRoot(displayId).getContentView();
        assertTrue(String.valueOf(home), home instanceof VirtualScreenRootSplitMirror);
        assertNotNull(home.findViewById(R.id.navigation_bar));
        // the car's pages open in the layer container, which lies on the car screen
        View layers = home.findViewById(R.id.mirror_container);
        assertTrue(layers.getHeight() > 0 && layers.getBottom() <= home.getHeight());

        presentation.dismiss();
        MirrorPresentation again = new MirrorPresentation(activity, display, 0, displayId);
        again.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(home, VirtualScreenRootManager.get().getVirtualScreenRoot(displayId).getContentView());
    }
}
