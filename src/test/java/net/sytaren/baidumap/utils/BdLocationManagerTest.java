/*
 * Stores a cached fix as JSON under sp_key_bd_location and starts location. It then pushes one
 * orientation event with a 90-degree heading through Robolectric's shadow SensorManager before any
 * live fix arrives. Latitude and longitude must still equal the cached values.
 */
package net.sytaren.baidumap.utils;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import net.fennora.sytaren.common.base.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Baidu engine: a heading change before the first live fix keeps the cached position.
 */
@RunWith(RobolectricTestRunner.class)
public class BdLocationManagerTest {

    @Test
    public void turningBeforeTheFirstFixKeepsTheCachedPosition() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        // Written before startLocation so the cached position is already in place when location
        // starts.
        SpUtil.put(app, "sp_key_bd_location", "{\"latitude\":31.23,\"longitude\":121.47,\"direction\":0,\"accuracy\":10}");
        BdLocationManager.get().startLocation(app);

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow delivers the event synchronously to every registered listener, so the asserts
        // can follow without idling.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[]{90f, 0f, 0f})
                .setTimestamp(1L)
                .build());

        // Compared with a 1e-6 tolerance, well below the cached values' two decimal places.
        assertEquals(31.23, BdLocationManager.get().getLatitude(), 1e-6);
        assertEquals(121.47, BdLocationManager.get().getLongitude(), 1e-6);
    }
}
