/*
 * Sets up a map-only car display through IBaseActivityImpl, calling onProjectionTypeChanged with
 * VIRTUAL_MAP for the display id and then onAttachedDisplayToWindow. The presentation that
 * getPresentation then returns for the same id must be showing, with a VirtualHomeView root. Its
 * top follow state must report the map. A ringing call set through the shadow TelephonyManager
 * must make the phone notice visible with the caller's number.
 */
package net.fennora.sytaren.mirror;

import android.app.Application;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import net.fennora.sytaren.common.base.IBaseActivityImpl;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.view.VirtualHomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Map-only car display: for a car in virtual-map mode the car's display gets
 * VirtualMapPresentation (through the two calls the display service makes once the car's virtual
 * display is up) with the map home view showing the plain-map content; an incoming call shows its number on the map. The AMap
 * engine is native and draws nothing here.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualMapPresentationTest {

    @Test
    public void mapOnlyCarShowsTheMapAndCallNotice() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        ThemeManager.get().init(app, null); // as EcManager.preInit does after the licence check
        // A 1280x480 dp display, flagged private and presentation just below, as the car's virtual
        // display is.
        int displayId = ShadowDisplayManager.addDisplay("w1280dp-h480dp");
        Display display = app.getSystemService(DisplayManager.class).getDisplay(displayId);
        shadowOf(display).setFlags(Display.FLAG_PRIVATE | Display.FLAG_PRESENTATION);

        IBaseActivityImpl impl = IBaseActivityImpl.getInstance(app);
        impl.onProjectionTypeChanged(ProjectionType.VIRTUAL_MAP, displayId);
        impl.onAttachedDisplayToWindow(display, displayId, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The cast holds only if the VIRTUAL_MAP type given above led to this presentation class
        // for the display.
        VirtualMapPresentation presentation = (VirtualMapPresentation) impl.getPresentation(displayId);
        assertTrue(presentation.isShowing());
        assertTrue(presentation.getRootView() instanceof VirtualHomeView);
        Map<String, Boolean> state = new HashMap<>();
        // Fills the map passed in rather than returning one; the "map" key is expected to be TRUE.
        presentation.getTopFollowState(state);
        assertEquals(Boolean.TRUE, state.get("map"));

        // The ringing state reaches the presentation through the main looper, hence the idle
        // before the notice is read.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        shadowOf(Looper.getMainLooper()).idle();
        View notice = presentation.findViewById(R.id.phone_notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("10086", ((TextView) notice.findViewById(R.id.tv_name)).getText().toString());
    }
}
