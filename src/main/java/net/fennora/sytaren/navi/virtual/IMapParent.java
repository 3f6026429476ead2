package net.fennora.sytaren.navi.virtual;

import android.content.Context;

/**
 * The car-screen home that hosts a map content (plain map, guidance, POI choice).
 */
public interface IMapParent {

    /**
     * Each map content reads this once, in its constructor.
     */
    Context context();

    /** The phone's guidance screen was created (the map SDK context must follow the car screen). */
    void onNavigationMapFragmentCreate();

    void showToast(String message);
}
