/*
 * Checks route planning started by another app and the car ending it. The test seeds
 * NaviDataManager with a current fix, and EcManager.planRoute then starts EcActivity with a geo
 * URI. The test reads the destination that NativeNavi captured from calculateDriveRoute. It then
 * marks guidance as started, connects a CarHeadUnit over LinkPort, sends STOP_NAVIGATION and
 * checks NativeNavi's stop flag and NaviDataManager's state.
 */
package net.fennora.sytaren.navi;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.NaviPoi;

import net.fennora.device.CarHeadUnit;
import net.fennora.sytaren.EcActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ecsdk.CarLinkTest;
import net.fennora.sytaren.ecsdk.LinkPort;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Navigate from outside: another app's EcManager.planRoute hands a geo: intent to
 * EcActivity, which asks the navigation engine for a route from the current fix to the intent's
 * point; once that route is driven, the car's STOP_NAVIGATION ends it. AMap's navigation engine
 * is native (Arm Android only): NativeNavi takes its route and stop calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NavigateFromOutsideTest.NativeNavi.class, CarLinkTest.ShadowP2pDiscovery.class}, instrumentedPackages = "com.amap.api.navi")
public class NavigateFromOutsideTest {

    // Replaces AMapNavi's settings, route and stop calls. Its static fields record the last
    // destination and whether a stop was called, and the test reads them afterwards.
    @Implements(AMapNavi.class)
    public static class NativeNavi {
        static NaviPoi end;
        static boolean stopped;

        @Implementation
        protected NaviSetting getNaviSetting() throws Exception {
            // Builds NaviSetting through its first public two-argument constructor, passing the
            // application and null. It returns null when no such constructor exists.
            for (Constructor<?> c : NaviSetting.class.getConstructors()) {
                if (c.getParameterCount() == 2) return (NaviSetting) c.newInstance(RuntimeEnvironment.getApplication(), null);
            }
            return null;
        }

        @Implementation
        protected boolean calculateDriveRoute(NaviPoi from, NaviPoi to, List<NaviPoi> way, int strategy) {
            end = to;
            return true;
        }

        @Implementation
        protected void stopNavi() {
            stopped = true;
        }
    }

    @Test
    public void geoIntentPlansTheRouteAndTheCarStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app); // behind the SDK licence check, as EcManager.preInit does
        ThemeManager.get().init(app, null);
        // The current fix must be known before planning, because the route is asked from it.
        AMapNaviLocation here = new AMapNaviLocation();
        here.setCoord(new NaviLatLng(30.52, 114.31));
        NaviDataManager.get().onLocationChange(here);

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // The URI's authority carries "latitude,longitude" and the q parameter carries the place
        // name.
        EcManager.getManager().planRoute(other, new Uri.Builder().scheme("geo")
                .authority("30.578679,114.463383").appendQueryParameter("q", "华莱士").build());
        // The intent that planRoute started from the other activity is taken from its shadow and
        // used to build and set up EcActivity.
        Robolectric.buildActivity(EcActivity.class, shadowOf(other).getNextStartedActivity()).setup();
        // Idles for a second so delayed work runs. The captured destination must then match the
        // URI's coordinates to within 1e-6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(30.578679, NativeNavi.end.getCoordinate().latitude, 1e-6);
        assertEquals(114.463383, NativeNavi.end.getCoordinate().longitude, 1e-6);

        NaviDataManager.get().onStartNavigation(1); // the engine starts the guidance
        assertTrue(NaviDataManager.isOnNavigation());
        LinkPort.listen();
        CarHeadUnit car = LinkPort.connect();
        car.send("STOP_NAVIGATION", "");
        // Idles to deliver the command. The link is closed and PXCService stops listening before
        // the asserts, so a failing assert cannot leave them open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        car.close();
        PXCService.getInstance(app).stopListen();
        assertTrue(NativeNavi.stopped);
        assertFalse(NaviDataManager.isOnNavigation());
    }
}
