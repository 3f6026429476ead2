/*
 * Tests MapEngineController's engine choice and two behaviours of the Baidu POI overlay. setUp
 * clears the controller's static instance by reflection so every test gets a fresh get(). tearDown
 * resets the SDK's static isNavigation flag that the first test sets. The engine choice is checked
 * through the preference key key_pre_map_type and through getActions, which answers from whichever
 * engine is current.
 */
package net.fennora.sytaren.mapengine;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.SpUtil;
import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.overlayutil.PoiOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Baidu engine: the first choice of a map engine is taken without asking, kept in the
 * preferences and handed to every listener; the engine-neutral actions then ask the chosen
 * engine (here whether a Baidu guidance runs). The search results' markers on the Baidu map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapEngineControllerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // Reflection on the private static field instance; without this reset, a controller left
        // with a stored engine by one test would carry into the next.
        Field f = MapEngineController.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        SytarenBaiduMapSdk.isNavigation = false;
    }

    @Test
    public void firstChoiceIsStoredAndRoutesTheActions() {
        MapEngineController controller = MapEngineController.get();
        assertEquals(MapEngineController.MAP_ENGINE_DEFAULT, controller.getCurrentMapType());

        List<Integer> told = new ArrayList<>();
        // The first change away from MAP_ENGINE_DEFAULT goes through without prompting: the
        // callback is called once and the choice is written to preferences.
        controller.changeCurrentMapType(MapEngineController.MAP_ENGINE_BD, told::add);
        assertEquals(MapEngineController.MAP_ENGINE_BD, controller.getCurrentMapType());
        assertEquals(1, told.size());
        assertEquals(MapEngineController.MAP_ENGINE_BD, SpUtil.getInt(context, "key_pre_map_type", -1));

        SytarenBaiduMapSdk.isNavigation = true;
        assertTrue(controller.getActions().isOnNavigation());

        // admitCurrentMap switches to GD and stores it; the Baidu navigation flag stays true, yet
        // isOnNavigation turns false because the actions now answer from the GD engine.
        controller.admitCurrentMap(MapEngineController.MAP_ENGINE_GD);
        assertEquals(MapEngineController.MAP_ENGINE_GD, SpUtil.getInt(context, "key_pre_map_type", -1));
        assertFalse(controller.getActions().isOnNavigation());
    }

    /**
     * Builds an overlay of two POIs on the given map and adds its markers, so the map starts with
     * two overlays.
     */
    private static PoiOverlay twoPoiOverlay(BaiduMap map) {
        PoiInfo a = new PoiInfo();
        a.location = new LatLng(39.90, 116.30);
        PoiInfo b = new PoiInfo();
        b.location = new LatLng(39.92, 116.32);
        PoiResult result = new PoiResult();
        result.setPoiInfo(new ArrayList<>(Arrays.asList(a, b)));
        PoiOverlay overlay = new PoiOverlay(map);
        overlay.setData(result, 0);
        overlay.addToMap();
        return overlay;
    }

    @Test
    public void selectingAndDeselectingAResultLeavesOneMarkerPerPlace() {
        BaiduMap map = new BaiduMap();
        PoiOverlay overlay = twoPoiOverlay(map);
        // Selecting and then deselecting index 0 swaps its marker; the count of 2 checks that no
        // extra marker is left behind.
        overlay.setSelectPoint(0, true);
        overlay.setSelectPoint(0, false);
        assertEquals(2, map.getOverlays().size());
    }

    @Test
    public void resultMarkersAreCentredInThePartOfTheMapThatAPanelLeavesFree() {
        MapView view = new MapView(context);
        // Laying the view out at 1000 by 600 gives the map a screen size to centre in.
        view.layout(0, 0, 1000, 600);
        PoiOverlay overlay = twoPoiOverlay(view.getMap());
        // a panel covers the left 600 px
        overlay.zoomToSpanPaddingBounds(600, 0, 0, 0, true);
        // With a left padding of 600, the free part spans x 600 to 1000, whose centre is 800; with
        // no vertical padding, the centre y is 600 / 2 = 300.
        assertEquals(800, view.getMap().getMapStatus().targetScreen.x);
        assertEquals(300, view.getMap().getMapStatus().targetScreen.y);
    }
}
