/*
 * Stores one history place with zero coordinates and swaps DialogUtils' loading callback for one
 * that records whether it was ever asked to show. It lays out a SearchTipsView at 800x1200 so its
 * RecyclerView binds the history row, then taps that row's rightmost pixel with a down and up
 * pair. A shown loading dialog is taken as the sign that a search started.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import net.fennora.sytaren.baidumap.R;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.StoragePoiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import kotlin.Unit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Baidu map search: a tap right of the name on a history entry without a place searches
 * its name.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTipsViewTest {

    @Test
    public void rightTapOnHistoryWithoutPlaceSearchesItsName() {
        Context context = RuntimeEnvironment.getApplication();
        StoragePoiManager.get().init(context);
        StoragePoiManager.get().addHistoryPoi(context, new StoragePoiInfo(0, 0.0, 0.0, "加油站", ""));
        boolean[] searching = {false};
        DialogUtils.INSTANCE.setLoadingDialogCallBack((c, text, show) -> {
            // show is ORed in so a later hide call cannot clear the flag.
            searching[0] |= show;
            return Unit.INSTANCE;
        });
        SearchTipsView view = new SearchTipsView(context);
        // An empty box lists the history.
        ((EditText) view.findViewById(R.id.et_search_tips_text)).setText("");
        // Without an exact measure and layout the RecyclerView creates no rows, and getChildAt(0)
        // would be null.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 1200);
        View row = ((RecyclerView) view.findViewById(R.id.rv_search_tips_result)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One pixel inside the row's right edge, well right of the name, at y=1 so the point lies
        // within the row.
        float x = row.getWidth() - 1;
        // Down and up at the same point and time make a tap rather than a drag or long press.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        assertTrue(searching[0]);
    }
}
