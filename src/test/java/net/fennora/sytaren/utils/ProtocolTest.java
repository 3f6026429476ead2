/*
 * Checks the capture size that Protocol.ReqConfigCapture.useAreaCalculate returns for a 1920 x
 * 1080 car screen with the LOW encode quality. The application instance and the quality must both
 * be set before the size is calculated.
 */
package net.fennora.sytaren.utils;

import android.graphics.Point;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The video size that the app encodes for the car's capture request.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void lowQualityPresetReducesALargerCarScreen() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        MediaProjectService.getInstance().setEncodeQuality(EncodeQuality.LOW);

        Point size = Protocol.ReqConfigCapture.useAreaCalculate((byte) 0, 1920, 1080, false);

        // 1280 x 720 is 1920 x 1080 scaled by two thirds, so the 16:9 ratio is kept.
        assertEquals(new Point(1280, 720), size);
    }
}
