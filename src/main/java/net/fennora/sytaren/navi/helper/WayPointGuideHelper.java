package net.fennora.sytaren.navi.helper;

import android.view.View;

import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.utils.SpUtil;

/**
 * The one-time tip on the route choice that a way point can be added by long-pressing the map.
 * It is shown the first time a route is planned and never again once seen.
 */
public class WayPointGuideHelper extends BaseMapHelper {
    static final String KEY_SHOWN = "way_point_guide_shown";
    private static final long SHOW_TIME = 5000;
    private final Runnable dismissRunnable = this::dismiss;

    public WayPointGuideHelper(NewMapView mapView) {
        super(mapView);
    }

    public void checkWayPointGuide() {
        if (currentDriver == null || SpUtil.getBoolean(getContext(), KEY_SHOWN, false)) {
            return;
        }
        // The flag is written before the tip is shown, so an interrupted showing is not repeated.
        SpUtil.put(getContext(), KEY_SHOWN, true);
        View anchor = mapView;
        currentDriver.onDisplayWayPointPage(anchor);
        // The tip hides itself after SHOW_TIME (5 s).
        mapView.postDelayed(dismissRunnable, SHOW_TIME);
    }

    private void dismiss() {
        if (currentDriver != null) {
            currentDriver.onDismissWayPointGuide();
        }
    }

    @Override
    public void destroy() {
        // Removed before super.destroy, so a pending dismiss does not run afterwards.
        mapView.removeCallbacks(dismissRunnable);
        super.destroy();
    }
}
