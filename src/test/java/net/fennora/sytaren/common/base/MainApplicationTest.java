/*
 * Every check in the single test goes through the process-wide holder, so the order of calls
 * matters: setInstance runs before getInstance, the host is then set a second time to see that the
 * same holder comes back, and the lifecycle callback is registered before an activity is created
 * so that the creation can be recorded.
 */
package net.fennora.sytaren.common.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.wlf.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The process-wide application holder that the SDK entry points set: it stands for the host
 * application (context calls and lifecycle callbacks reach the host), setting the same host again
 * keeps it, and the file downloader is ready once it is set.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void holderStandsForTheHostApplication() {
        // The Robolectric application plays the host that an SDK entry point would pass in.
        Application host = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(host);
        MainApplication holder = MainApplication.getInstance();
        // assertSame shows getApplication hands back the host object itself.
        assertSame(host, holder.getApplication());
        // The package name is the same as the host's, so context calls on the holder give the
        // host's answers.
        assertEquals(host.getPackageName(), holder.getPackageName());
        // No separate downloader set-up runs in this test, so the downloader is ready as a result
        // of setInstance alone.
        assertTrue(FileDownloader.isInit());

        // Setting the same host again must not replace the holder, or callbacks registered on the
        // old holder would be lost.
        MainApplication.setInstance(host);
        assertSame("same host keeps the holder", holder, MainApplication.getInstance());

        List<Activity> created = new ArrayList<>();
        // Only onActivityCreated records anything; the other callbacks are left empty on purpose.
        holder.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                created.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // create() alone is enough to fire onActivityCreated; the activity belongs to the host
        // application, so its arrival in the list shows that the registration reached the host.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue("host activities reach callbacks registered on the holder", created.contains(activity));
    }
}
