package net.fennora.sytaren;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The activity stack tells the app whether it is in front, which activity is on top, and calls
 * listeners; a listener may ask to be dropped after one kind of call.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityStackManagerTest {

    @Test
    public void tracksForegroundAndOneShotListeners() {
        Application app = RuntimeEnvironment.getApplication();
        // The manager is a shared singleton, so the background callback is cleared at the end to
        // keep it out of later tests.
        ActivityStackManager manager = ActivityStackManager.getInstance();
        // onCreate has to run before any activity is built, or the first start would not be seen.
        manager.onCreate(app);
        List<String> calls = new ArrayList<>();
        manager.setOnAppBackgroundCallback(activity -> calls.add("background"));
        manager.addActivityLifeListener(new ActivityStackManager.OnActivityLifeListener() {
            @Override
            public void onActivityStart(Activity activity) {
                calls.add("start");
            }

            @Override
            public boolean removeWhenCallback(String type) {
                // Returning true for "start" drops this listener after its first start call.
                return "start".equals(type);
            }
        });

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(manager.isAppStarted());
        assertSame(controller.get(), manager.getTopActivity());

        // Stopping the only activity is what moves the app to the background.
        controller.pause().stop();
        assertFalse(manager.isAppStarted());
        // The restart calls start again, and the dropped listener must not record it.
        controller.restart().resume().pause().stop();
        // The one-shot listener heard only the first start; each move to the back is reported.
        assertEquals(List.of("start", "background", "background"), calls);

        controller.destroy();
        // After destroy the stack is empty, with neither a top nor a last remaining activity.
        assertNull(manager.getTopActivity());
        assertNull(manager.getLastRemainActivity());
        manager.setOnAppBackgroundCallback(null);
    }
}
