/*
 * Registers an EditText for car input, then acts as the car: it waits for the announcement frame,
 * sends a text change, then sends an IME action. After each send it idles the main looper for 100
 * ms so the app's posted handling reaches the field. The edit-finish callback only flips an
 * AtomicBoolean, which the last assertion reads.
 */
package net.fennora.sytaren.ecsdk;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.utils.BacKMirrorTools;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Car<->phone text input: a search field shown on the car registers for car input, as
 * the search layers do; the app announces it to the car (ECP_P2C_INPUT_START with the field's
 * text), the text typed on the car (ECP_C2P_INPUT_TEXT_CHANGE) is written into the field and the
 * car's IME action (ECP_C2P_INPUT_TEXT_ACTION) finishes the edit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class CarTextInputTest {
    @Test
    public void carTypesIntoPhoneField() throws Exception {
        try (CarSession session = new CarSession()) {
            CarHeadUnit car = session.car;
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            EditText field = new EditText(activity);
            field.setText("天安");
            AtomicBoolean done = new AtomicBoolean();
            // Registration alone makes the app announce the field to the car; nothing else is
            // needed before the wait below.
            BacKMirrorTools.Companion.registSoftInput(field, new BacKMirrorTools.EditFinishCallBack() {
                @Override
                public void onEditDown() {
                    done.set(true);
                }
            });

            // Up to 5 s for the announcement; rawText must be the text the field held when it was
            // registered.
            CarHeadUnit.Frame start = car.awaitReceived("INPUT_START", 5000);
            assertNotNull(start);
            assertEquals("天安", new JSONObject(start.text()).getString("rawText"));

            car.send("INPUT_TEXT_CHANGE", "{\"text\":\"天安门广场\"}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The whole text is replaced, not appended: the field goes from "天安" to "天安门广场".
            assertEquals("天安门广场", field.getText().toString());
            // The cursor sits at the end of the new text, which is 5 characters long.
            assertEquals(5, field.getSelectionEnd());

            car.send("INPUT_TEXT_ACTION", "{\"action\":1,\"imeAction\":3}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // onEditDown must have run after the car's action, the field's sign that the edit is
            // over.
            assertTrue(done.get());
        }
    }
}
