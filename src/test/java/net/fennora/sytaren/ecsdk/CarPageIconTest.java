/*
 * Asks the app, over one CarSession, for three page icons and decodes the reply by hand in
 * little-endian order. It checks that the two known pages come back in request order, each as a
 * PNG that decodes, and that nothing follows the last icon.
 */
package net.fennora.sytaren.ecsdk;

import android.graphics.BitmapFactory;
import android.os.Looper;

import net.fennora.device.CarHeadUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The car launcher asks for the icons of the app's pages (ECP_C2P_GET_PAGE_ICON) and the
 * app sends them (ECP_P2C_PAGE_ICON_RESULT, packed by IconDataUtil: count, then page, format,
 * length and PNG per icon); a page without an icon is left out. Set up as CarLinkTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class CarPageIconTest {
    @Test
    public void carGetsPageIcons() throws Exception {
        try (CarSession session = new CarSession()) {
            CarHeadUnit car = session.car;

            // navigation (1), settings (16) and a page the phone doesn't have (7777)
            car.send("GET_PAGE_ICON", "{\"page\":[1,16,7777]}");
            // The idle lets work the app posted to the main looper run before the wait for the
            // result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            CarHeadUnit.Frame icons = car.awaitReceived("PAGE_ICON_RESULT", 5000);
            assertNotNull(icons);
            ByteBuffer b = ByteBuffer.wrap(icons.data).order(ByteOrder.LITTLE_ENDIAN);
            // The count is 2: page 7777 has no icon, so it is left out rather than sent empty.
            assertEquals(2, b.getInt());
            for (int page : new int[]{1, 16}) {
                assertEquals(page, b.getInt());
                assertEquals(1, b.getInt()); // PNG
                int length = b.getInt();
                // Decodes length bytes in place from the current position, then moves past them to
                // the next icon's header.
                assertNotNull(BitmapFactory.decodeByteArray(icons.data, b.position(), length));
                b.position(b.position() + length);
            }
            // The reply must end exactly after the last icon, with no further entry or padding.
            assertEquals(icons.data.length, b.position());
        }
    }
}
