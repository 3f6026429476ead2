/*
 * Drives WidgetCarControl against PhoneControlCarManager by calling its private onReceiveChannel
 * and onReceiveResp through reflection, the way car messages arrive. The channel is opened first
 * with id ch1, and every later answer carries requestId ch1. The widget is created by its key
 * car_control after CustomHomeSdk is initialised and the widget class registered. onDisplay is
 * called before the first device list is delivered.
 */
package net.fennora.sytaren.mirror.custom;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import net.fennora.custom.home.CustomHomeSdk;
import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.control.PhoneControlCarManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.sdk_communication.EcSdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone controls the car: the car-control widget, made by its key as the custom home
 * makes it, shows the window state that the car reports, and a tap asks the car for the other
 * state; the view follows only when the car confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetCarControlTest {

    /** The car's answer on the control channel, handed in as ECP_C2P_PHONE_CONTROL_CAR_RESULT does. */
    private static void carAnswers(String json) throws Exception {
        // Each answer is a JSON string; the idle runs whatever the manager posts to the main
        // thread, so view states can be read right afterwards.
        Method onReceiveResp = PhoneControlCarManager.class.getDeclaredMethod("onReceiveResp", String.class);
        onReceiveResp.setAccessible(true);
        onReceiveResp.invoke(EcSdkManager.getPhoneControlCarManager(), json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void carStateShowsAndATapWaitsForTheCar() throws Exception {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomHomeSdk.INSTANCE.init(activity.getApplication());
        CustomHomeSdk.INSTANCE.registerCustomWidget(new Class<?>[]{WidgetCarControl.class});
        // the car's client info opens the channel (as ECP_C2P_CLIENT_INFO.reply does)
        Method onReceiveChannel = PhoneControlCarManager.class.getDeclaredMethod("onReceiveChannel", String.class, boolean.class);
        onReceiveChannel.setAccessible(true);
        // Opens channel ch1 before the widget exists and before any answer; every response below
        // names ch1 as its requestId.
        onReceiveChannel.invoke(EcSdkManager.getPhoneControlCarManager(), "ch1", true);

        WidgetCarControl widget = (WidgetCarControl) CustomHomeSdk.INSTANCE.createWidget(activity, "car_control");
        widget.onDisplay();
        // The initial device list is CarHeadUnit.DEFAULT_DEVICES, and with it the sunroof view is
        // not selected.
        carAnswers("{\"requestId\":\"ch1\",\"intent\":\"get-devices\",\"devices\":" + CarHeadUnit.DEFAULT_DEVICES + "}");
        View top = widget.findViewById(R.id.win_top);
        View left = widget.findViewById(R.id.win_lf);
        assertFalse(top.isSelected());

        // the sunroof is opened in the car
        carAnswers("{\"requestId\":\"ch1\",\"intent\":\"invoke-action\",\"action\":{\"did\":\"win\",\"siid\":1,\"aiid\":8192,\"in\":[1]}}");
        // An invoke-action carrying an action, as sent from the car, updates the view at once
        // without any tap.
        assertTrue(top.isSelected());

        // a tap on the left window asks to open it; it shows open once the car says done
        left.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the tap the view is still unselected, because it waits for the car's result.
        assertFalse(left.isSelected());
        // A result with status 0 for the same did, siid and aiid confirms the request, and the
        // left window then shows as open.
        carAnswers("{\"requestId\":\"ch1\",\"intent\":\"invoke-action\",\"result\":{\"did\":\"win\",\"siid\":2,\"aiid\":4097,\"status\":0}}");
        assertTrue(left.isSelected());

        // a refused request leaves the window as it is
        left.performClick();
        carAnswers("{\"requestId\":\"ch1\",\"intent\":\"invoke-action\",\"result\":{\"did\":\"win\",\"siid\":2,\"aiid\":4097,\"status\":2}}");
        // With status 2 the selection is left unchanged, so the window still shows as open.
        assertTrue(left.isSelected());
    }
}
