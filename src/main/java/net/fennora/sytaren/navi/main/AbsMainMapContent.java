package net.fennora.sytaren.navi.main;

import android.content.Context;
import android.view.View;

import com.amap.api.maps.AMap;

import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.theme.Theme;

/**
 * One map content of the main page (MainMap): the plain map or the guidance. MainMap makes the
 * view (onCreateView, onViewCreate), shows / hides it and passes on theme and setting changes.
 */
public abstract class AbsMainMapContent {
    private final Context context;
    /** The content's view, set by onViewCreate. */
    public View mView;

    public AbsMainMapContent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * MainMap hands the result to onViewCreate. Overrides of onViewCreate must call super to set
     * mView.
     */
    public abstract View onCreateView();

    public void onViewCreate(View view) {
        mView = view;
    }

    /** The main page came to the front. */
    public void onDisplay() {
    }

    /** The main page went behind another page. */
    public void onHidden() {
    }

    /**
     * The lifecycle and change hooks do nothing here, so a subclass overrides only the ones it
     * needs.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    /** The phone's activity paused (the car may still show the map). */
    public void onPhonePause() {
    }

    public void onDestroy() {
    }

    public void onThemeChanged(Theme theme) {
    }

    public void onUpdateNaviSetting(NavigationSetting setting) {
    }

    /** The guidance map while it is shown and loaded, else null. */
    public AMap getVisibleNaviPageAMap() {
        return null;
    }
}
