/*
 * Checks the dot indicator of CheckPermissionView for one permission that carries three image-text
 * pairs. The test sets up an activity, the application instance and ThemeManager before the view
 * is constructed. After setResources and setCurrentDisplayImg(0), the indicator group must hold
 * three children, and the first dot must be wider than the second. Widths are read from layout
 * params because the view is never attached or measured.
 */
package net.fennora.sytaren.view;

import android.app.Activity;
import android.widget.LinearLayout;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.CommonCheckingPermission;
import net.fennora.sytaren.permission.ImageTextPair;
import net.fennora.sytaren.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Car permission page: a permission shown with several pictures has a dot for each, and the dot of
 * the picture shown is the wide one.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPermissionViewTest {

    @Test
    public void aDotForEachPictureTheFirstCurrent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        ThemeManager.get().init(activity.getApplication(), null);
        CommonCheckingPermission location = new CommonCheckingPermission();
        // All three pairs share one drawable, since only the number of pairs should decide the
        // number of dots.
        location.setImageTextPairs(Arrays.asList(
                new ImageTextPair(R.drawable.theme_ivi_common_img_setting, "Open the settings"),
                new ImageTextPair(R.drawable.theme_ivi_common_img_setting, "Tap Permissions"),
                new ImageTextPair(R.drawable.theme_ivi_common_img_setting, "Allow location")));
        // setResources takes a list of permissions, so the single permission is wrapped in one.
        ArrayList<CheckingPermission> permissions = new ArrayList<>();
        permissions.add(location);
        CheckPermissionView view = new CheckPermissionView(activity);
        view.setResources(permissions);

        // Index 0 makes the first picture the current one, so its dot should be the wide one.
        view.setCurrentDisplayImg(0);

        LinearLayout dots = view.findViewById(R.id.indicator_viewGroup);
        assertEquals(3, dots.getChildCount());
        // The view is not in a window, so measured widths would be zero. The width requested in
        // the layout params is what the view set for each dot.
        int current = dots.getChildAt(0).findViewById(R.id.img_dot).getLayoutParams().width;
        int next = dots.getChildAt(1).findViewById(R.id.img_dot).getLayoutParams().width;
        // Only the relative widths are compared, so the exact dot sizes can change without
        // breaking the test.
        assertTrue(current > next);
    }
}
