/*
 * Base for home-grid tiles that follow the app theme: the icon and title color are applied when
 * the tile is created and again whenever a theme-changed message arrives. It also gives subclasses
 * a click throttle.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.os.Message;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.PalaceGridItem;

public abstract class PalaceGridThemeItem extends PalaceGridItem {
    private static final String TAG = "PalaceGridThemeItem";
    public static final int MESSAGE_WHAT_THEME_CHANGED      = 10960;
    private             long lastClickTime                  = 0L; //记录最后点击的时间

    public PalaceGridThemeItem(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.w(TAG, "onCreate() " + this + ", " + palaceGrid);
        applyTheme(ThemeManager.get().getTheme());
    }

    /**
     * Every call updates lastClickTime, even a rejected one, so a call passes only when more than
     * 600 ms have gone by since the previous call. Calls at 1000, 1500 and 2000 ms give true,
     * false, false, since each gap is 500 ms, and a call at 2700 gives true.
     */
    protected boolean clickEnable() {
        long now = System.currentTimeMillis();
        long outTime = now - lastClickTime;
        lastClickTime = now;
        return outTime > 600L;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.w(TAG, "onDestroy() " + this + ", " + palaceGrid);
    }

    @Override
    public void onReceiveMessage(Message msg) {
        super.onReceiveMessage(msg);
        if (msg.what == MESSAGE_WHAT_THEME_CHANGED) {
            applyTheme(ThemeManager.get().getTheme());
        }
    }

    private void applyTheme(Theme theme) {
        // A non-positive icon id leaves the icon untouched, while the title color is set every
        // time.
        if (palaceGrid.iconResId > 0) { setIcon(theme.drawable(getContext(), palaceGrid.iconResId)); }
        setTitleColor(theme.color(R.color.c_t1));
    }
}
