/*
 * Immutable pair of an event kind and the trip data needed to plan again. The constructor takes
 * any int and any data, null included, and nothing can change either value afterwards.
 */
package net.fennora.sytaren.navi.presenter;

import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;

/**
 * A change of the navigation state, as NaviDataCallback reports it.
 */
public class NaviDataEvent {
    public static final int NAVIGATION_START = 1;
    public static final int NAVIGATION_FINISH = 2;

    private final int type;
    /**
     * May be null; it is stored and returned as given.
     */
    private final AgainNavigationData againNavigationData;

    public NaviDataEvent(int type, AgainNavigationData againNavigationData) {
        this.type = type;
        this.againNavigationData = againNavigationData;
    }

    public int getType() {
        return type;
    }

    public AgainNavigationData getAgainNavigationData() {
        return againNavigationData;
    }
}
