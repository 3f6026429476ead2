/*
 * Builds a real activity, sets the layout as its content view and drains the main looper, then
 * compares tv_status with string resources. It compares once with no car and once after an address
 * is added to MDNSClient's refuse list and refreshConnectState is called.
 */
package net.fennora.sytaren.view;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.sdk_communication.MDNSClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone home connection card: with no car connected the home's connection button offers
 * to connect; once the user has refused a car it offers to connect again.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectStatusFloatLayoutTest {

    @Test
    public void buttonFollowsTheConnectionState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        ConnectStatusFloatLayout layout = new ConnectStatusFloatLayout(activity);
        activity.setContentView(layout);
        // Draining the looper after attaching and again after refreshing applies any text updates
        // posted to it before the reads.
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = layout.findViewById(R.id.tv_status);
        assertEquals(activity.getString(R.string.start_connect), status.getText().toString());

        // Only a refusal is recorded; no car connection is ever made here, yet the button must
        // switch to again_connect.
        MDNSClient.getInstance().add2RefuseList("192.168.43.1");
        layout.refreshConnectState();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.again_connect), status.getText().toString());
    }
}
