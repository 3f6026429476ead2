/*
 * Checks that ViewFinder, created on a row view, finds a child by its id and sets that child's
 * background colour.
 */
package net.sytaren.baidumap.base.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * A list row's views, found by id, take their colours as the row binds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewFinderTest {

    @Test
    public void aRowTakesTheBackgroundColourItIsGiven() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout row = new FrameLayout(context);
        View child = new View(context);
        // A view made in code has no id until one is set. generateViewId gives one that no other
        // view uses, so the lookup can only match this child.
        child.setId(View.generateViewId());
        row.addView(child);

        ViewFinder.create(row).setBackgroundColor(child.getId(), Color.RED);
        // The cast holds when the background is a ColorDrawable, which is what
        // View.setBackgroundColor installs.
        assertEquals(Color.RED, ((ColorDrawable) child.getBackground()).getColor());
    }
}
