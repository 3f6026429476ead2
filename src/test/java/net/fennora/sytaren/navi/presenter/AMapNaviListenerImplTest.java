/*
 * Wraps a recording dynamic proxy of INaviDataManager in AMapNaviListenerImpl and checks which
 * engine callbacks are forwarded, in what order and with what argument. The proxy appends each
 * method's name to calls and its first argument, or null, to args at the same index, so the
 * assertions read them by position. Speed changes are read back from the location objects passed
 * in.
 */
package net.fennora.sytaren.navi.presenter;

import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import net.fennora.sytaren.navi.presenter.inter.INaviDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Guidance data: the engine's callbacks reach the navigation data manager; a new
 * navigation lets its first location through at once, later ones only 800 ms apart, with the
 * engine's speed adjusted for the display.
 */
@RunWith(RobolectricTestRunner.class)
public class AMapNaviListenerImplTest {

    private final List<String> calls = new ArrayList<>();
    private final List<Object> args = new ArrayList<>();

    private INaviDataManager recorder() {
        return (INaviDataManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{INaviDataManager.class}, (proxy, method, a) -> {
                    calls.add(method.getName());
                    args.add(a == null ? null : a[0]);
                    // Boolean methods get false because a proxy returning null for a primitive
                    // return type throws when unboxed; every other method gets null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /**
     * A fix at fixed coordinates with the given speed, stamped with the current time.
     */
    private static AMapNaviLocation fix(float speed) {
        AMapNaviLocation location = new AMapNaviLocation();
        location.setCoord(new NaviLatLng(22.54, 113.93));
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void startOfNavigationLetsTheFirstFixThroughThenThrottles() {
        AMapNaviListenerImpl listener = new AMapNaviListenerImpl(recorder());
        // before a navigation starts, fixes within 800 ms of creation are dropped
        listener.onLocationChange(fix(40));
        assertEquals(0, calls.size());

        listener.onStartNavi(1);
        assertEquals("onStartNavigation", calls.get(0));
        assertEquals(1, args.get(0));

        AMapNaviLocation first = fix(23);
        listener.onLocationChange(first);
        // The second fix comes well within 800 ms of the first, so only one onLocationChange
        // follows onStartNavigation.
        listener.onLocationChange(fix(50));
        assertEquals(2, calls.size());
        assertEquals("onLocationChange", calls.get(1));
        assertEquals(first, args.get(1));
        // low speeds are scaled (23 -> 22), walking pace shows 0
        assertEquals(22f, first.getSpeed(), 0.001f);

        // A new navigation lets its next fix through at once, although less than 800 ms have
        // passed since the last one.
        listener.onStartNavi(2);
        AMapNaviLocation slow = fix(2);
        listener.onLocationChange(slow);
        assertEquals("onLocationChange", calls.get(3));
        // A speed of 2 is shown as 0.
        assertEquals(0f, slow.getSpeed(), 0f);

        listener.onArriveDestination();
        assertEquals("onArriveDestination", calls.get(4));
    }
}
