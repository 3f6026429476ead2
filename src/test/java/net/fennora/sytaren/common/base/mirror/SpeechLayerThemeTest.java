/*
 * Puts a recording layer into a SpeechContainer on a Robolectric activity. It flips the car night
 * switch while the layer is shown and again after dismissal, and counts the theme callbacks the
 * layer receives. The background is captured while night mode is on, after the base handler has
 * run for that change. The car night mode is reset after each test so its state does not carry
 * into other tests.
 */
package net.fennora.sytaren.common.base.mirror;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the car, a layer shown in the speech container follows the car's night switch
 * (BaseLayer registers with ThemeManager once its view is created and repaints its background),
 * and stops following once the container dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechLayerThemeTest {

    /**
     * Records whether each theme it is given is dark, then passes the theme on to the base layer's
     * handling.
     */
    public static class RecordingLayer extends SpeechBaseLayer {
        final List<Boolean> darkThemes = new ArrayList<>();

        @Override
        public String TAG() {
            return "RecordingLayer";
        }

        @Override
        public int getLayoutId() {
            return 0;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container) {
            // The view is built in code, which is why getLayoutId can return 0.
            return new FrameLayout(getContext());
        }

        @Override
        public void onThemeChanged(Theme theme) {
            darkThemes.add(theme.isDark());
            super.onThemeChanged(theme);
        }
    }

    @After
    public void tearDown() {
        ThemeManager.get().resetCarNightMode("test");
    }

    @Test
    public void shownLayerFollowsCarNightSwitchUntilDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AUTO is set before init; it is the mode in which the car switch is exercised here.
        ThemeSetting.setThemeMode(activity, ThemeMode.AUTO);
        ThemeManager.get().init(activity.getApplication(), null);
        // the theme packs load on ThemeManager's init thread
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The switch is off before the layer is shown, so the first callback reports a light
        // theme.
        ThemeManager.get().setCarNightMode(false, "test");
        SpeechContainer container = new SpeechContainer(activity);
        activity.setContentView(container);
        RecordingLayer layer = new RecordingLayer();

        // Showing the layer creates its view and registers it, which delivers the current light
        // theme: the first false in the list.
        container.showSpeechLayer(layer, null);
        ThemeManager.get().setCarNightMode(true, "test");
        Object nightBackground = layer.getView().getBackground();
        ThemeManager.get().setCarNightMode(false, "test");

        // One callback comes from showing the layer and one from each switch while it is shown.
        assertEquals(Arrays.asList(false, true, false), layer.darkThemes);
        assertNotNull(nightBackground);

        container.dismissSpeechLayer(layer);
        // After dismissal a switch adds no callback, so the list stays at three entries.
        ThemeManager.get().setCarNightMode(true, "test");
        assertEquals(3, layer.darkThemes.size());
    }
}
