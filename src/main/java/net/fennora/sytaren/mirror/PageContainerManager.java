package net.fennora.sytaren.mirror;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.custom.home.palace_grid.OnPalaceGridClickListener;

/**
 * Fills the home page container of a screen (car or phone) and passes the screen's lifecycle and
 * connection events on to what it shows.
 */
public abstract class PageContainerManager implements OnImPlayingListener, OnThemeChangedListener {

    /**
     * Told which menu icon the navigation bar should show for the page now in front (3 or 4).
     */
    public interface OnPageChangedListener {
        void onMenuIconTypeChanged(int type);
    }

    /**
     * Both are fixed at construction. The context is the container's own, so it belongs to the
     * screen the container is on.
     */
    protected final FrameLayout vPageContainer;
    protected final Context mContext;
    /**
     * Both listeners stay null until their setters run, and a later set replaces the earlier one.
     */
    protected OnPageChangedListener mChangedListener;
    protected OnPalaceGridClickListener mPalaceGridClickListener;
    /**
     * Null until the first show(); then whether the polymerized (custom) home is shown.
     */
    protected AtomicBoolean showPolymerize;

    public PageContainerManager(FrameLayout vPageContainer) {
        this.vPageContainer = vPageContainer;
        this.mContext = vPageContainer.getContext();
    }

    public Context getContext() {
        return mContext;
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        this.mChangedListener = listener;
    }

    public void setOnPalaceGridClickListener(OnPalaceGridClickListener listener) {
        this.mPalaceGridClickListener = listener;
    }

    public abstract void show(boolean showPolymerize);

    public abstract void setViewPageMode(int mode);

    public abstract void autoSwitchPolymerizeMode();

    public abstract void switchPage();

    public abstract int getPageIndex();

    public abstract int getPageSize();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();

    public abstract void onPXCConnectStateChange(boolean connected);

    public abstract void refreshContainerMargin(boolean isSingleScreen);

    public abstract void refreshMenuIconType(boolean zoomOut);

    public abstract void setVisibility(int visibility);

    /**
     * By default the PXC state is ignored; subclasses that need it override this.
     */
    public void onReceivePxcState(int pxcState) {
    }

    /**
     * The views shown follow the theme through their own listeners.
     */
    @Override
    public void onThemeChanged(Theme theme) {
    }
}
