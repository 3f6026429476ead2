/*
 * Checks that GeneralUtil.isNetworkConnectToast returns false on each of two calls from a worker
 * thread while no network is active. The shadow connectivity manager drops the active network, and
 * the worker makes both calls and records the answers. The test joins the worker with a time limit
 * before checking them.
 */
package net.sytaren.baidumap.view.group;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network check that requests make first: with the network down it answers false, also on a
 * worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralUtilTest {

    @Test
    public void withTheNetworkDownAWorkerThreadGetsFalseEachTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network info is how the connectivity manager reports that no network is
        // connected.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<Boolean> answers = new ArrayList<>();
        Thread worker = new Thread(() -> {
            answers.add(GeneralUtil.isNetworkConnectToast(context));
            answers.add(GeneralUtil.isNetworkConnectToast(context));
        });
        worker.start();
        // The join is capped at 5000 ms, and the isAlive check turns a worker that never finishes
        // into a failure instead of a stuck test. A completed join also makes the worker's
        // additions to the list visible to this thread.
        worker.join(5000);
        assertFalse(worker.isAlive());
        // Two answers show that both calls returned. If the first call threw, the thread would end
        // with fewer entries.
        assertEquals(2, answers.size());
        assertFalse(answers.get(0));
        assertFalse(answers.get(1));
    }
}
