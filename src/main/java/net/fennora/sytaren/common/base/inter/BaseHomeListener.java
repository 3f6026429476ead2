package net.fennora.sytaren.common.base.inter;

/**
 * Home actions of the main activity.
 */
public interface BaseHomeListener {
    void back2Home();

    /**
     * Lets the activity react once the navigation map fragment exists.
     */
    void onNavigationMapFragmentCreate();
}
