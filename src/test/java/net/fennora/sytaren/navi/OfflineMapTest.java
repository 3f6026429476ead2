/*
 * Drives the offline-map flow end to end under Robolectric, with the AMap offline manager's
 * server-backed calls answered by the Catalogue shadow from in-memory lists. The test fills
 * Catalogue and stores a located city in preferences, then builds the activity. It opens the menu
 * layer and clicks through to the city list and the located city's download button. Finally it
 * feeds a progress callback into the app's manager and checks the download-manager tab.
 * Catalogue's static lists are the state shared between the test body and the shadow, so they are
 * filled before the activity starts; nothing here clears them.
 */
package net.fennora.sytaren.navi;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.amap.api.maps.offlinemap.OfflineMapStatus;

import net.fennora.sytaren.EcActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.navi.layer.driver.MirrorMapMenuLayer;
import net.fennora.sytaren.system.MyOffLineMapManager;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offline maps: the map menu's 离线地图 opens the offline-map page on the phone, whose
 * city list starts with the located city; its 下载 asks AMap's offline manager for the city, and
 * the manager's progress shows under 下载管理. AMap serves the city catalogue from its server:
 * Catalogue answers for it with two provinces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OfflineMapTest.Catalogue.class, instrumentedPackages = "com.amap.api.maps.offlinemap")
public class OfflineMapTest {

    @Implements(OfflineMapManager.class)
    public static class Catalogue {
        /**
         * Static so that every shadow instance and the test body see the same catalogue.
         */
        static final ArrayList<OfflineMapProvince> provinces = new ArrayList<>();
        /**
         * Cities passed to downloadByCityName, in call order; the test reads element 0 to see
         * which city the download button asked for.
         */
        static final ArrayList<OfflineMapCity> downloading = new ArrayList<>();

        /**
         * Builds a province whose city list holds one OfflineMapCity per name, in argument order;
         * e.g. province("湖北省", "宜昌市", "武汉市") gives two cities with only their names set.
         */
        static OfflineMapProvince province(String name, String... cities) {
            OfflineMapProvince p = new OfflineMapProvince();
            p.setProvinceName(name);
            ArrayList<OfflineMapCity> list = new ArrayList<>();
            for (String c : cities) {
                OfflineMapCity city = new OfflineMapCity();
                city.setCity(c);
                list.add(city);
            }
            p.setCityList(list);
            return p;
        }

        @Implementation
        protected ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
            return provinces;
        }

        @Implementation
        protected OfflineMapCity getItemByCityName(String name) {
            // Linear search over every province's cities; returns the first city whose name
            // matches exactly, or null when none does.
            for (OfflineMapProvince p : provinces) {
                for (OfflineMapCity c : p.getCityList()) {
                    if (c.getCity().equals(name)) return c;
                }
            }
            return null;
        }

        @Implementation
        protected void downloadByCityName(String name) {
            // Marks the catalogue's own city object as LOADING, so the same instance later
            // returned by getDownloadingCityList carries that state.
            getItemByCityName(name).setState(OfflineMapStatus.LOADING);
            downloading.add(getItemByCityName(name));
        }

        @Implementation
        protected ArrayList<OfflineMapCity> getDownloadingCityList() {
            return downloading;
        }
    }

    /**
     * Advances the paused main looper by 100 ms ten times, about one second of virtual time in
     * all, sleeping 30 ms between steps so work posted from background threads has time to reach
     * the looper.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    @Test
    public void menuOpensCityListAndDownloadsTheLocatedCity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app); // behind the SDK licence check, as EcManager.preInit does
        ThemeManager.get().init(app, null);
        // Two provinces, the second holding the city the preference below names, so the
        // located-city group has a match.
        Catalogue.provinces.add(Catalogue.province("北京", "北京市"));
        Catalogue.provinces.add(Catalogue.province("湖北省", "宜昌市", "武汉市"));
        SpUtil.put(app, "cityName", "武汉市"); // the last fix's city, as the location provider keeps it
        // setup() runs create, start and resume, so the activity's layer machinery exists before a
        // layer is added.
        EcActivity activity = Robolectric.buildActivity(EcActivity.class).setup().get();

        // The menu layer goes on top of the layer stack, which is what getTop() returns below.
        LayerManager.get().add(new MirrorMapMenuLayer());
        idle();
        LayerManager.get().getTop().getView().findViewById(R.id.tv_menu_offline_map).performClick();
        idle();
        // The offline-map page is a fragment found by tag on the activity's support fragment
        // manager; its root view holds both tabs.
        View page = activity.getSupportFragmentManager().findFragmentByTag("OfflineMapFragment").getView();
        ViewPager pager = page.findViewById(R.id.content_viewpage);
        // Page 0 of the pager is cast to the expandable city list; group 0 is expected to be the
        // located-city group.
        ExpandableListAdapter list = ((ExpandableListView) pager.getChildAt(0)).getExpandableListAdapter();
        assertEquals("当前定位城市", list.getGroup(0));
        // Asks the adapter to build the row for group 0, child 0, outside any list; the
        // FrameLayout serves only as the parent for inflation.
        View wuhan = list.getChildView(0, 0, false, null, new FrameLayout(activity));
        idle();
        wuhan.findViewById(R.id.tv_city_list_down).performClick();
        // The shadow recorded the name, showing the click reached the manager with the located
        // city.
        assertEquals("武汉市", Catalogue.downloading.get(0).getCity());

        // Simulates the SDK's progress callback for the city: status LOADING with progress 30.
        MyOffLineMapManager.getMyOffLineMapManager(app).onDownload(OfflineMapStatus.LOADING, 30, "武汉市");
        page.findViewById(R.id.rb_down_manager).performClick();
        idle();
        ListView downloads = page.findViewById(R.id.elv_down_list);
        // One adapter row for the single downloading city, and the empty-list hint hidden.
        assertEquals(1, downloads.getAdapter().getCount());
        assertEquals(View.GONE, page.findViewById(R.id.tv_no_download).getVisibility());
    }
}
