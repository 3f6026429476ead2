package net.fennora.sytaren.mirror.custom;

import android.app.Activity;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DynamicPermissionManager;
import net.fennora.sytaren.utils.MediaSourceHelper;
import net.sytaren.baidumap.event.ListenerImp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Car home widgets: once the home destroys a widget, the app's managers neither reach it nor
 * hold it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetDestroyTest {

    private Activity activity;

    @Before
    public void setUp() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThemeManager.get().init(activity.getApplication(), null);
    }

    /** How many listeners hear of music source changes (the car's own music or the phone's). */
    private static int mediaSourceListeners() throws Exception {
        Field listeners = MediaSourceHelper.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return ((ListenerImp<?>) listeners.get(MediaSourceHelper.getInstance())).size();
    }

    @Test
    public void aPermissionGrantDoesNotWakeADestroyedMusicWidget() throws Exception {
        WidgetMusic_32 widget = new WidgetMusic_32(activity);
        widget.onResume();
        widget.onDestroy();
        int listening = mediaSourceListeners();

        // the permission comes after the home dropped the widget
        DynamicPermissionManager.getManager().notifyPermissionGrant(1);

        // its music block did not sign up for music source changes again
        assertEquals(listening, mediaSourceListeners());
    }

    private WeakReference<WidgetTest_32> destroyedTestWidget() {
        WidgetTest_32 widget = new WidgetTest_32(activity);
        widget.onResume();
        widget.onDestroy();
        return new WeakReference<>(widget);
    }

    @Test
    public void aDestroyedTestWidgetIsLetGo() throws InterruptedException {
        WeakReference<WidgetTest_32> widget = destroyedTestWidget();
        for (int i = 0; i < 20 && widget.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(widget.get());
    }
}
