/*
 * Tests the custom home SDK with small annotated layout and widget classes registered in setUp.
 * createLayout builds a layout by key and lets initView create the container views. It then fills
 * each @HomeContainer field with its default widget or the saved choice. addWidgetConfig saves a
 * choice that the next createLayout applies, and the preference store is cleared before each test
 * so that defaults show on the first build. The last test builds the app's real layout with a
 * saved widget and checks only that a connect-state change runs without throwing.
 */
package net.fennora.custom.home.base;

import android.app.Activity;
import android.content.Context;

import com.blankj.utilcode.util.SPUtils;

import net.fennora.custom.home.CustomHomeSdk;
import net.fennora.custom.home.annotation.HomeContainer;
import net.fennora.custom.home.annotation.HomeLayout;
import net.fennora.custom.home.annotation.WidgetView;
import net.fennora.custom.home.enums.WidgetSizeType;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.mirror.custom.AbstractCustomHome;
import net.fennora.sytaren.mirror.custom.CarHomeSetup;
import net.fennora.sytaren.mirror.custom.CustomScreenConstants;
import net.fennora.sytaren.theme.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Custom widget home layouts: a layout finds its containers by annotation, fills each
 * with its default widget the first time and saves that choice; later the saved choice wins, and
 * a container the user emptied stays empty and opens the widget list when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseHomeLayoutTest {

    /**
     * Registered only under S3_3, so it must be absent from the S3_1 widget list.
     */
    @WidgetView(key = "test_map", sizeTypes = {WidgetSizeType.S3_3})
    public static class MapWidget extends BaseWidgetView {
        public MapWidget(Context context) {
            super(context);
        }
    }

    @WidgetView(key = "test_weather", sizeTypes = {WidgetSizeType.S3_1})
    public static class WeatherWidget extends BaseWidgetView {
        public WeatherWidget(Context context) {
            super(context);
        }
    }

    /**
     * Registered under both sizes, so it can replace the map widget in an S3_3 container and also
     * appears among the S3_1 widgets.
     */
    @WidgetView(key = "test_clock", sizeTypes = {WidgetSizeType.S3_1, WidgetSizeType.S3_3})
    public static class ClockWidget extends BaseWidgetView {
        public ClockWidget(Context context) {
            super(context);
        }
    }

    @HomeLayout(key = "test_home")
    public static class TwoBlockHome extends BaseHomeLayout {
        /**
         * The field name serves as the container key, as mapBlock in the assertions shows;
         * sizeType and defaultWidget decide what fills it on the first build.
         */
        @HomeContainer(sizeType = WidgetSizeType.S3_3, defaultWidget = "test_map")
        public InterceptFrameLayout mapBlock;
        @HomeContainer(sizeType = WidgetSizeType.S3_1, defaultWidget = "test_weather")
        public InterceptFrameLayout weatherBlock;

        /**
         * Collects the container keys for which the widget list was asked.
         */
        final List<String> listOpenedFor = new ArrayList<>();

        public TwoBlockHome(Context context) {
            super(context);
        }

        @Override
        public void initView() {
            // The container fields are what the SDK fills, so they are created and added here,
            // before the fill.
            mapBlock = new InterceptFrameLayout(getContext());
            weatherBlock = new InterceptFrameLayout(getContext());
            addView(mapBlock);
            addView(weatherBlock);
        }

        @Override
        public void onClickShowListContainer(String containerKey, String widgetKey) {
            listOpenedFor.add(containerKey);
        }

        /**
         * Exposes addWidgetConfig to the test in place of the user's choice.
         */
        void choose(String containerKey, String widgetKey) {
            addWidgetConfig(containerKey, widgetKey);
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears the saved choices under the SDK's preference name, so every test starts from the
        // defaults.
        SPUtils.getInstance("CustomHomeSdk").clear(true);
        CustomHomeSdk.INSTANCE.init(activity.getApplication());
        CustomHomeSdk.INSTANCE.registerCustomLayouts(new Class<?>[]{TwoBlockHome.class});
        CustomHomeSdk.INSTANCE.registerCustomWidget(new Class<?>[]{MapWidget.class, WeatherWidget.class, ClockWidget.class});
    }

    @Test
    public void defaultsFirstThenTheSavedChoice() {
        TwoBlockHome home = (TwoBlockHome) CustomHomeSdk.INSTANCE.createLayout(activity, "test_home");
        assertEquals(1, home.mapBlock.getChildCount());
        MapWidget map = (MapWidget) home.mapBlock.getChildAt(0);
        // The widget is told the key of the container that holds it.
        assertEquals("mapBlock", map.mContainerKey);
        assertTrue(home.weatherBlock.getChildAt(0) instanceof WeatherWidget);

        // the user puts the clock in the map block and empties the weather block
        home.choose("mapBlock", "test_clock");
        // An empty widget key saves the container as emptied; it must stay empty instead of
        // falling back to its default.
        home.choose("weatherBlock", "");

        // The second build reads the saved choices instead of the defaults.
        TwoBlockHome again = (TwoBlockHome) CustomHomeSdk.INSTANCE.createLayout(activity, "test_home");
        assertEquals(1, again.mapBlock.getChildCount());
        assertTrue(again.mapBlock.getChildAt(0) instanceof ClockWidget);
        assertEquals(0, again.weatherBlock.getChildCount());
        // Tapping an empty container asks the layout to show the widget list and passes the
        // container's key.
        again.weatherBlock.performClick();
        assertEquals(1, again.listOpenedFor.size());
        assertEquals("weatherBlock", again.listOpenedFor.get(0));
    }

    @Test
    public void widgetsAreOfferedBySize() {
        List<String> small = CustomHomeSdk.INSTANCE.getWidgetKeyBySizeType(WidgetSizeType.S3_1);
        assertTrue(small.contains("test_weather"));
        assertTrue(small.contains("test_clock"));
        assertTrue(!small.contains("test_map"));
    }

    @Test
    public void anotherWidgetInTheMapInfoBlockSkipsTheLinkUpdate() {
        // The real layout needs the app instance, the theme manager and the car home registration
        // before it can be built.
        MainApplication.setInstance(activity.getApplication());
        ThemeManager.get().init(activity.getApplication(), null);
        CarHomeSetup.register(activity.getApplication());
        String key = CustomScreenConstants.LAYER.DEFAULT_LAND;
        ((BaseHomeLayout) CustomHomeSdk.INSTANCE.createLayout(activity, key)).addWidgetConfig("vBlockMapInfo", "widget_weather");
        AbstractCustomHome home = (AbstractCustomHome) CustomHomeSdk.INSTANCE.createLayout(activity, key);
        // No assertion: the test passes if the state change completes without throwing while
        // another widget sits in that block.
        home.onPXCConnectStateChange(true);
    }
}
