/*
 * Checks that a KTHomeAppView built for an AppInfo shows the name set on that AppInfo and the icon
 * the package manager holds for its package. The test installs a package in Robolectric's shadow
 * package manager and gives it a known bitmap icon. It then inspects the card's text and image
 * views.
 */
package net.fennora.sytaren.view.home;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.thirdapp.entity.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone list home: the card of an app that the user put on the home shows that app's name and
 * icon.
 */
@RunWith(RobolectricTestRunner.class)
public class KTHomeAppViewTest {

    @Test
    public void anAppCardShowsItsAppsIcon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // The package is installed first so that the icon set on the next lines is tied to a
        // package the package manager knows.
        shadowOf(activity.getPackageManager()).installPackage(maps);
        // This exact bitmap object is kept so the test can check identity with assertSame rather
        // than comparing pixels.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        shadowOf(activity.getPackageManager()).setApplicationIcon(maps.packageName, new BitmapDrawable(activity.getResources(), icon));
        AppInfo appInfo = new AppInfo(maps.packageName);
        // The installed package has no label set, so "Maps" on the card can only come from this
        // field.
        appInfo.setName("Maps");

        KTHomeAppView card = new KTHomeAppView(activity, appInfo);

        assertEquals("Maps", ((TextView) card.findViewById(R.id.tv_app)).getText().toString());
        ImageView iconView = card.findViewById(R.id.iv_app);
        // assertSame passes only if the very bitmap given to the package manager reaches the
        // ImageView. The cast fails if the view holds anything other than a BitmapDrawable.
        assertSame(icon, ((BitmapDrawable) iconView.getDrawable()).getBitmap());
    }
}
