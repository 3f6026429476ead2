/*
 * Checks HomeNestedScrollView.onTouchPlaceholderView on a page with a 200 px header above the
 * scroll view. The scroll view's content starts with a 100 px placeholder followed by 1000 px of
 * other content. The page is set as the activity's content and the main looper is idled, so layout
 * has run before the touch events are tried.
 */
package net.fennora.sytaren.view.home2;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home's scroll view below a 200 px header: a touch on its placeholder at the top of its
 * content is the placeholder's, a touch on the content below is not.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeNestedScrollViewTest {

    @Test
    public void placeholderTouchesBelowAHeader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        HomeNestedScrollView scrollView = new HomeNestedScrollView(activity);
        // A height of 0 with weight 1 makes the scroll view fill the page height left below the
        // header.
        page.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        View placeholder = new View(activity);
        content.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        content.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1000));
        scrollView.addView(content);
        // The placeholder is registered after the content is added, so it is already a child of
        // the scroll view.
        scrollView.setPlaceholderView(placeholder);
        activity.setContentView(page);
        // Idling the main looper runs the pending measure and layout, which give the views their
        // positions.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected answers hold only if y is read relative to the scroll view. There, y 50
        // lies inside the placeholder's 0 to 100 px and y 250 lies in the 1000 px view. Measured
        // from the top of the page, 250 would instead fall in the placeholder at 200 to 300 px.
        assertTrue(scrollView.onTouchPlaceholderView(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0)));
        assertFalse(scrollView.onTouchPlaceholderView(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 250, 0)));
    }
}
