/*
 * Each test gets a new manager, and setUp feeds it the channel ch1 and a one-device list through
 * its private handlers, called by reflection, before registering a callback. The callback turns
 * every call into one string in calls, so a test can compare a single list. The tests then pass
 * raw JSON answers to onReceiveResp and idle the main looper before checking calls. For every
 * answer that does not reach the callback, calls stays empty.
 */
package net.fennora.sytaren.common.control;

import android.os.Looper;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.control.bean.Property;
import net.fennora.sytaren.common.control.bean.RespMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The car's answers on the phone-controls-car channel, handed in the way the link code does
 * (onReceiveChannel from the client info, onReceiveResp from the control result), reach the
 * device list and the registered callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneControlCarManagerTest {
    /**
     * A get-devices answer for the channel ch1 that lists the device win, with one property (siid
     * 1, the left front window) offering two control abilities.
     */
    private static final String DEVICES = "{\"requestId\":\"ch1\",\"intent\":\"get-devices\",\"devices\":[{\"did\":\"win\","
            + "\"name\":\"车窗\",\"properties\":[{\"siid\":1,\"name\":\"左前窗\",\"controlType\":1,"
            + "\"controlAbility\":[{\"name\":\"开\",\"value\":1},{\"name\":\"关\",\"value\":0}]}]}]}";

    /**
     * JUnit makes a new test instance for each test method, so the manager and the calls list
     * start empty in both tests.
     */
    private final PhoneControlCarManager manager = new PhoneControlCarManager();
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // The channel is set first; the device list that follows carries the matching requestId
        // ch1.
        invoke("onReceiveChannel", new Class[]{String.class, boolean.class}, "ch1", true);
        invoke("onReceiveResp", new Class[]{String.class}, DEVICES);
        manager.registerCarDeviceControlCallback(new CarDeviceControlCallback() {
            @Override
            public void onInvokeActionResp(CarDevice device, Property property, RespMessage message) {
                calls.add("resp " + device.getDid() + " " + property.getName() + " " + message.getStatus());
            }

            @Override
            public void onInvokeActionNotify(CarDevice device, Property property, List input) {
                calls.add("notify " + device.getDid() + " " + property.getName() + " " + property.getData());
            }
        });
    }

    /**
     * getDeclaredMethod needs the exact parameter types, so the flag is given as boolean.class and
     * not Boolean.class. setAccessible is needed because the handlers are private.
     */
    private void invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = PhoneControlCarManager.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(manager, args);
    }

    @Test
    public void carNotifiesAWindowChange() throws Exception {
        // The lookup goes by did and then by siid, both taken from DEVICES; its two abilities are
        // the open and close entries.
        assertEquals(2, manager.getDevice("win").getProperty(1).getControlAbility().size());

        // This message carries an "action" block, not a "result" block, so it is expected to come
        // out as a notify with the property's data.
        invoke("onReceiveResp", new Class[]{String.class}, "{\"requestId\":\"ch1\",\"intent\":\"invoke-action\","
                + "\"action\":{\"did\":\"win\",\"siid\":1,\"aiid\":8192,\"in\":[1]}}");
        shadowOf(Looper.getMainLooper()).idle();

        // A single notify entry, with the data [1] taken from the action's "in" array.
        assertEquals(Arrays.asList("notify win 左前窗 [1]"), calls);
    }

    @Test
    public void controlResultReachesTheCallbackOnlyForItsChannelAndAction() throws Exception {
        // The requestId other does not match the channel ch1, so nothing should reach the
        // callback.
        invoke("onReceiveResp", new Class[]{String.class}, "{\"requestId\":\"other\",\"intent\":\"invoke-action\","
                + "\"result\":{\"did\":\"win\",\"siid\":1,\"aiid\":4097,\"status\":0}}");
        // The channel matches, but aiid 8192 differs from the 4097 of the result that does reach
        // the callback below, and this result also reaches nothing.
        invoke("onReceiveResp", new Class[]{String.class}, "{\"requestId\":\"ch1\",\"intent\":\"invoke-action\","
                + "\"result\":{\"did\":\"win\",\"siid\":1,\"aiid\":8192,\"status\":0}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());

        // A failing result with status 2 and a description; only the status appears in the
        // recorded entry.
        invoke("onReceiveResp", new Class[]{String.class}, "{\"requestId\":\"ch1\",\"intent\":\"invoke-action\","
                + "\"result\":{\"did\":\"win\",\"siid\":1,\"aiid\":4097,\"status\":2,\"description\":\"车速过高\"}}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("resp win 左前窗 2"), calls);
    }
}
