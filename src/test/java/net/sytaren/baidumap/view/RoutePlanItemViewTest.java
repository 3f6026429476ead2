/*
 * Creates the item view in code with an empty attribute set and runs onFinishInflate by hand so
 * its child views exist. It then sets a length of 5300 with the text "5.3公里" and reads
 * route_plan_length back unchanged.
 */
package net.sytaren.baidumap.view;

import android.widget.TextView;

import net.fennora.sytaren.baidumap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Baidu route plan list: a route's length keeps its unit when the number is 10 or less.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanItemViewTest {

    @Test
    public void shortLengthKeepsItsUnit() {
        RoutePlanItemView item = new RoutePlanItemView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // As the layout inflater does after inflating the item from XML.
        item.onFinishInflate();
        // 5300 is 5.3 in the text, a number of 10 or less, so the text must keep its unit exactly
        // as passed.
        item.setLengthText(5300, "5.3公里");
        assertEquals("5.3公里", ((TextView) item.findViewById(R.id.route_plan_length)).getText().toString());
    }
}
