package net.fennora.sytaren.common.base.mirror;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A layer's title bar is the lower one while the split-screen status bar shows above it, also
 * when the status bar appears after the title bar was laid out.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerTitleViewTest {

    @Test
    public void laidOutBarFollowsTheStatusBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        FrameLayout root = new FrameLayout(activity);
        LayerTextTitleView title = new LayerTextTitleView(activity);
        root.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.L_t), title.getHeight());

        title.onStatusBarDisplay(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.L_t_min), title.getHeight());
    }
}
