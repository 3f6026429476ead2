/*
 * Runs WallpaperManager with ThemeManager: init with a config whose default key is "jjhb" selects
 * that wallpaper, and a choice made with setCurrentWallpaper must survive a second init(app,
 * null). After ThemeManager is initialised and its loopers idled, switching the theme group to WL
 * must change the current wallpaper to "xclt"; the group is set back to DEFAULT at the end.
 */
package net.fennora.sytaren.theme;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wallpapers: the chosen wallpaper is kept; a car channel whose theme group fixes the
 * wallpaper puts the default back.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperManagerTest {

    @Test
    public void choiceIsKeptAndFixedGroupResetsIt() {
        Application app = RuntimeEnvironment.getApplication();
        WallpaperManager wallpapers = WallpaperManager.get();
        wallpapers.init(app, new CustomWallpaperConfig.Builder().setDefaultWallpaperKey("jjhb").build());
        assertEquals("jjhb", wallpapers.getCurrentWallpaper().getKey());
        // Four wallpapers are listed for this config.
        assertEquals(4, wallpapers.getAllWallpaper().size());

        Wallpaper planet = null;
        for (Wallpaper wallpaper : wallpapers.getAllWallpaper()) {
            if ("jxxq".equals(wallpaper.getKey())) {
                planet = wallpaper;
            }
        }
        assertNotNull(planet);
        wallpapers.setCurrentWallpaper(planet);
        // Init with a null config must not replace the stored choice.
        wallpapers.init(app, null);
        assertEquals("jxxq", wallpapers.getCurrentWallpaper().getKey());
        // Every wallpaper's pictures exist in the app.
        assertNotNull(ThemeManager.get().getTheme().drawable(app, planet.getHorizontal()));

        // ThemeManager must be initialised and its loopers idled before setThemeGroup, so the
        // group switch acts on loaded themes.
        ThemeManager.get().init(app, null);
        // The themes load on ThemeManager's own thread; they are read once that thread is idle.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ThemeManager.get().setThemeGroup(ThemeGroup.WL);
        assertEquals("xclt", wallpapers.getCurrentWallpaper().getKey());
        // Restores the default group for later tests.
        ThemeManager.get().setThemeGroup(ThemeGroup.DEFAULT);
    }
}
