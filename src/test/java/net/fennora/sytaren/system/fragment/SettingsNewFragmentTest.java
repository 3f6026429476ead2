/*
 * Drives two settings screens under Robolectric through the app's own fragment navigation. Host is
 * a BaseActivity whose whole content is one FrameLayout with a fixed id, and it reports that id as
 * its fragment container; ActivityBridge.getImpl().addFragment then places each page there. Both
 * tests wait for the page to lay out by idling the main looper and sleeping 20 ms in turn, capped
 * at ten seconds. The first test checks the three panels and taps the tyre-pressure row. The
 * second drags the first home-card row down by its handle and checks where that row ends up.
 */
package net.fennora.sytaren.system.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.fragment.personal.TPMSSettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings on the phone: the settings page lays out its standard, connection and
 * smart-hardware panels, and the smart-hardware panel opens the tyre-pressure page; on the
 * home-card order page a row held by its handle is dragged to a new place.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsNewFragmentTest {
    /**
     * The same id is set on the container in onCreate and returned by getFragmentContainerId; if
     * the two differed, added pages would have no parent view.
     */
    private static final int CONTAINER = 0x7f0f0001;

    /** The app's own activities host the pages in their fragment container. */
    public static class Host extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }

        @Override
        public int getFragmentContainerId() {
            return CONTAINER;
        }
    }

    @Test
    public void smartHardwarePanelOpensTheTyrePressurePage() throws Exception {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SettingsNewFragment settings = new SettingsNewFragment();
        // The page is handed only to the bridge, with no activity, so the Host built and resumed
        // just above must be the activity that receives it.
        ActivityBridge.getImpl().addFragment(settings);
        long end = System.currentTimeMillis() + 10_000;
        while ((settings.getView() == null || settings.getView().findViewById(R.id.smart_hardware_setting) == null)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The loop can end by timeout, so this assertion is what turns a page that never laid out
        // into a clear failure.
        assertNotNull("panels not laid out", settings.getView().findViewById(R.id.smart_hardware_setting));
        assertNotNull(settings.getView().findViewById(R.id.standard_setting));
        assertNotNull(settings.getView().findViewById(R.id.fennora_setting));

        // gLastClickTime is a static shared by every OnSingleClickListener, so an earlier click
        // may still be recorded; zeroing it and advancing the looper clock by one second keeps the
        // tap below from being dropped.
        ReflectionHelpers.setStaticField(OnSingleClickListener.class, "gLastClickTime", 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settings.getView().findViewById(R.id.v_tpms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean opened = false;
        // The |= means any TPMSSettingFragment anywhere among the host's fragments counts as
        // opened.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            opened |= f instanceof TPMSSettingFragment;
        }
        assertTrue("tyre-pressure page not opened", opened);
    }

    @Test
    public void cardRowHeldByItsHandleIsDraggedBelowTheNext() throws Exception {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Host.class).setup();
        FixCardFragment page = new FixCardFragment();
        ActivityBridge.getImpl().addFragment(page);
        long end = System.currentTimeMillis() + 10_000;
        // Waits for at least two laid-out rows, because the drag needs a second row to move the
        // first past.
        while ((page.getView() == null || ((RecyclerView) page.getView().findViewById(R.id.rcv_fix)).getChildCount() < 2)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        RecyclerView list = page.getView().findViewById(R.id.rcv_fix);
        View first = list.getChildAt(0);
        String firstName = ((TextView) first.findViewById(R.id.tv_fix_name)).getText().toString();
        View handle = first.findViewById(R.id.iv_fix_drag);
        // The touch point is the centre of the handle in list coordinates: row top plus the
        // handle's top within the row plus half its height, e.g. a row at 0 with a 40 px handle at
        // 20 px gives y = 40.
        float x = first.getWidth() / 2f;
        float y = first.getTop() + handle.getTop() + handle.getHeight() / 2f;

        // the user holds the first row's handle, then drags it down over the second row
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second passes on the looper clock between the press and the moves, so the row is
        // held, not just tapped, before it is dragged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Six moves of 0.2 row heights carry the finger 1.2 rows down, e.g. 60, 120 … 360 px for a
        // 300 px row, and the release lands at that same depth.
        for (int step = 1; step <= 6; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + step * first.getHeight() * 0.2f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + 1.2f * first.getHeight(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // After the drop, the row that was first must sit at adapter position 1.
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        assertEquals(firstName, ((TextView) second.itemView.findViewById(R.id.tv_fix_name)).getText().toString());
    }
}
