/*
 * Exercises ThemeManager together with ThemeSetting. setUp sets the theme mode to AUTO,
 * initialises ThemeManager and idles every looper so the theme packs loaded off the main thread
 * are ready. Tests switch the car night flag with setCarNightMode and resetCarNightMode under the
 * tag "test" and read getTheme(); colours are looked up by resource id through colorId. The
 * listener test removes its listener and resets the flag in finally, so a failed assertion leaves
 * neither behind.
 */
package net.fennora.sytaren.theme;

import android.app.Application;
import android.os.Looper;

import com.luckycatlabs.sunrisesunset.dto.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The day/night theme follows the car's night switch. ThemeManager loads the theme packs
 * named in ThemeConfig.kt (assets/theme/theme_light.apk for the light theme of the default group)
 * and looks the app's resources up by name in them.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AUTO is set before init, so the car switch decides the theme.
        ThemeSetting.setThemeMode(app, ThemeMode.AUTO);
        ThemeManager.get().init(app, null);
        // Every looper is idled, not only the main one, because the themes load on another thread.
        idleAll();
    }

    /**
     * Runs the queued work once on each looper Robolectric knows of.
     */
    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /**
     * Resolves a colour name to this app's resource id; an unknown name gives 0.
     */
    private static int colorId(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "color", RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void themeFollowsCarNightSwitch() {
        List<Theme> themes = new ArrayList<>();
        // Collects each theme passed on change; after the flag is switched off the last one must
        // be light.
        OnThemeChangedListener listener = themes::add;
        ThemeManager.get().addThemeChangeListener(listener);
        try {
            ThemeManager.get().setCarNightMode(true, "test");
            assertTrue(ThemeManager.get().getTheme().isDark());
            ThemeManager.get().setCarNightMode(false, "test");
            Theme day = ThemeManager.get().getTheme();
            assertTrue(day.isLight());
            assertTrue(themes.get(themes.size() - 1).isLight());

            // The light pack's colour replaces the app's own; a name the pack lacks falls back.
            int text = colorId("c_t1");
            // The dark theme's value for the same id, so the light value can be shown to differ.
            int dark = ThemeManager.get().forceGetDarkTheme().color(text);
            // c_t1 must take the light pack's fixed value, which also differs from the dark
            // theme's.
            assertEquals(0xFF1F2329, day.color(text));
            assertNotEquals(dark, day.color(text));
            int onlyInApp = colorId("c_b6");
            // For c_b6 the light theme must give exactly what the app's own resources give for
            // that id.
            assertEquals(app.getColor(onlyInApp), day.color(onlyInApp));
        } finally {
            ThemeManager.get().removeThemeChangeListener(listener);
            ThemeManager.get().resetCarNightMode("test");
        }
    }

    @Test
    public void fixedModeIgnoresCarSwitchAndResetUsesClock() {
        ThemeSetting.setThemeMode(app, ThemeMode.DARK);
        idleAll();
        ThemeManager.get().setCarNightMode(false, "test");
        // In DARK mode the car saying day still leaves the theme dark.
        assertTrue(ThemeManager.get().getTheme().isDark());

        ThemeSetting.setThemeMode(app, ThemeMode.AUTO);
        idleAll();
        // Back in AUTO, the reset drops the car flag; the expected darkness comes from
        // ThemeSetting.isNightTime, computed the same way, so the test holds at any time of day.
        ThemeManager.get().resetCarNightMode("test");
        boolean night = ThemeSetting.isNightTime(null, null);
        assertEquals(night, ThemeManager.get().getTheme().isDark());
        assertNotNull(ThemeManager.get().getMapTheme());
        assertFalse(ThemeManager.get().isForceTheme());
    }

    @Test
    public void southernHemisphereLocationIsKeptForSunTimes() {
        // The negative latitude -33.87 must read back with its sign, within 1e-6.
        ThemeManager.get().setThemeLocation(-33.87, 151.21);
        Location location = ThemeSetting.getThemeLocation(app);
        assertNotNull(location);
        assertEquals(-33.87, location.getLatitude().doubleValue(), 1e-6);
    }
}
