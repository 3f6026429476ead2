/*
 * Inflates the navi layouts under Robolectric and checks that each id the code looks up exists,
 * has the expected view type and, where given, the expected label. The last test feeds guidance
 * data through NavigationInfo into MirrorNaviHudView and reads the strip's texts. All inflation
 * goes through an AppCompat-themed context. Two layouts are attached to a ConstraintLayout parent
 * and one to a vertical LinearLayout; the rest are inflated detached.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.amap.api.navi.model.NaviInfo;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.presenter.NavigationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Route list, guidance strip, weather list, route preferences: the layouts the
 * navi views inflate hold the views the code looks up, of the types it casts them to, with their
 * Chinese labels; the split-screen guidance strip shows the distance to the next turn and the
 * road after it.
 */
@RunWith(RobolectricTestRunner.class)
public class NaviLayoutsTest {
    /**
     * AppCompat theme wrapper so that theme attributes the layouts reference can be resolved
     * during inflation.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            androidx.appcompat.R.style.Theme_AppCompat);

    /**
     * Inflates detached: the FrameLayout only supplies layout params, and the layout's own root is
     * returned.
     */
    private View inflate(int layout) {
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    @Test
    public void routeItemHoldsTimeStrategyLightsAndToll() {
        // The landscape and portrait route items must expose the same ids with the same types.
        for (int layout : new int[]{R.layout.mirror_route_land_item, R.layout.mirror_route_port_item}) {
            View v = inflate(layout);
            assertTrue(v.findViewById(R.id.tv_time) instanceof TextView);
            assertTrue(v.findViewById(R.id.tv_distance) instanceof TextView);
            assertTrue(v.findViewById(R.id.tv_strategy) instanceof TextView);
            assertTrue(v.findViewById(R.id.iv_light_count) instanceof ImageView);
            assertTrue(v.findViewById(R.id.tv_light_count) instanceof TextView);
            assertTrue(v.findViewById(R.id.tv_toll_cost) instanceof TextView);
        }
    }

    @Test
    public void weatherItemHoldsDayIconTemperature() {
        View v = inflate(R.layout.mirror_weather_port_item);
        for (int id : new int[]{R.id.week, R.id.date, R.id.temperature, R.id.tv_weather}) {
            assertTrue(v.findViewById(id) instanceof TextView);
        }
        assertTrue(v.findViewById(R.id.icon_weather) instanceof ImageView);
        // item_bg only has to exist; its type is not checked.
        assertTrue(v.findViewById(R.id.item_bg) != null);
    }

    @Test
    public void routePreferencePanelHasCheckableChoicesWithLabels() {
        ConstraintLayout parent = new ConstraintLayout(context);
        // attachToRoot is true, so findViewById runs on the parent, which now contains the
        // inflated views.
        LayoutInflater.from(context).inflate(R.layout.view_route_strategy_selected, parent, true);
        assertTrue(parent.findViewById(R.id.tv_moto_smart_recommend) instanceof CarModeCheckedTextView);
        // Assigned without an instanceof check; a view of another type would fail here with a
        // ClassCastException.
        CheckedTextView avoidJam = parent.findViewById(R.id.tv_car_avoid_congestion);
        assertTrue(parent.findViewById(R.id.cl_strategy) instanceof LinearLayout);
        assertTrue(parent.findViewById(R.id.iv_strategy_close) instanceof ImageView);
        // The text is set from the string resource here, so this checks the resource's text, not
        // the layout's.
        avoidJam.setText(R.string.path_strategy_avoid_congestion);
        assertEquals("躲避拥堵", avoidJam.getText().toString());

        ConstraintLayout settings = new ConstraintLayout(context);
        LayoutInflater.from(context).inflate(R.layout.view_navi_strategy_selected, settings, true);
        // The settings panel uses image variants of the same checkable choices.
        assertTrue(settings.findViewById(R.id.iv_moto_smart_recommend) instanceof CarModeCheckedImageView);
        assertTrue(settings.findViewById(R.id.iv_car_priority_high_speed) instanceof CheckedImageView);
    }

    @Test
    public void textChatPageHasTitleListAndInputRow() {
        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_text_chat_list, v, true);
        assertTrue(v.findViewById(R.id.et_textchat_content) instanceof EditText);
        assertTrue(v.findViewById(R.id.iv_send) instanceof ImageView);
        // This label comes from the layout itself, since nothing sets it.
        assertEquals("有新消息", ((TextView) v.findViewById(R.id.tv_textchat_has_new)).getText().toString());
    }

    @Test
    public void hudStripShowsNextTurnDistanceAndRoad() {
        // Built directly with the themed context rather than inflated from a layout.
        MirrorNaviHudView hud = new MirrorNaviHudView(context);
        NaviInfo naviInfo = new NaviInfo();
        // 350 m left in the current step should render as "350米"; the next road's name, not the
        // current one, fills tv_hud_next_road.
        naviInfo.setCurStepRetainDistance(350);
        naviInfo.setNextRoadName("深南大道");
        naviInfo.setCurrentRoadName("科苑路");
        NavigationInfo info = new NavigationInfo();
        // The view is given NavigationInfo filled from the engine's NaviInfo, not the NaviInfo
        // itself.
        info.updateNaviInfo(naviInfo);
        hud.onNaviInfoUpdate(info);
        assertEquals("350米", ((TextView) hud.findViewById(R.id.tv_hud_distance)).getText().toString());
        assertEquals("深南大道", ((TextView) hud.findViewById(R.id.tv_hud_next_road)).getText().toString());
    }
}
