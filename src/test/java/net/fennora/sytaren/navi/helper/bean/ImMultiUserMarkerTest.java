/*
 * Checks that ImMultiUserMarker puts one pin for its users on an AMap and draws their count under
 * the avatar. The map is a real AMap built through its IAMap constructor around a proxy that keeps
 * each addMarker argument, so the pins can be read back as MarkerOptions. The class runs in
 * Robolectric's native graphics mode, so the icon's pixels are really drawn and can be scanned.
 */
package net.fennora.sytaren.navi.helper.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.MarkerOptions;
import com.autonavi.amap.mapcore.interfaces.IAMap;

import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Talkie users that stand close together on the map share one pin, which shows how many they are.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImMultiUserMarkerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aGroupedPinShowsItsUserCount() throws Exception {
        List<MarkerOptions> added = new ArrayList<>();
        AMap map = mapInto(added);

        ImMultiUserMarker marker = new ImMultiUserMarker(context, new Rect(0, 0, 100, 100));
        // Ann has an avatar picture (a local file), Bob has none; the pin waits for Ann's picture
        File avatar = new File(context.getCacheDir(), "ann.png");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            // A blank 40×40 ARGB PNG written to the cache directory serves as Ann's picture.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        marker.add(IUser.fromJson(new JSONObject().put("id", "1").put("avatar", avatar.getPath()), null));
        marker.add(new IUser("2", "Bob"));
        marker.add2Map(map);
        // Polls up to 100 rounds of 50 ms, about five seconds. Each round sleeps so the picture
        // can load, then idles the main looper to run what was posted to it.
        for (int i = 0; i < 100 && added.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Both users share one pin rather than getting one each.
        assertEquals(1, added.size());
        // the count is drawn in the badge row under the avatar
        Bitmap icon = added.get(0).getIcon().getBitmap();
        // The badge layout is inflated and measured on its own, with the same text "2", to learn
        // how many rows at the bottom of the icon belong to it.
        TextView badge = (TextView) LayoutInflater.from(context)
                .inflate(R.layout.driver_talk_back_user_marker_view, new FrameLayout(context), false)
                .findViewById(R.id.tv_number);
        badge.setText("2");
        badge.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // For example, a 120-row icon with a 30-pixel badge is scanned from row 90 to 119 for any
        // pixel that is not transparent.
        assertTrue(drawn(icon, icon.getHeight() - badge.getMeasuredHeight()));
    }

    @Test
    public void aLoneUserWithoutAvatarGetsAPin() throws Exception {
        List<MarkerOptions> added = new ArrayList<>();
        ImMultiUserMarker marker = new ImMultiUserMarker(context, new Rect(0, 0, 100, 100));
        marker.add(new IUser("2", "Bob"));
        marker.add2Map(mapInto(added));
        // A single idle with no polling, since Bob has no picture to load.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, added.size());
    }

    /** A map that takes the pins it is given. */
    private static AMap mapInto(List<MarkerOptions> added) throws Exception {
        // Every call on the proxy returns null. Only addMarker calls have their options kept, in
        // call order.
        IAMap delegate = (IAMap) Proxy.newProxyInstance(IAMap.class.getClassLoader(), new Class<?>[]{IAMap.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addMarker")) added.add((MarkerOptions) args[0]);
                    return null;
                });
        // The constructor taking an IAMap is reached by reflection and made accessible before use.
        Constructor<AMap> constructor = AMap.class.getDeclaredConstructor(IAMap.class);
        constructor.setAccessible(true);
        return constructor.newInstance(delegate);
    }

    /**
     * Returns true as soon as any pixel from fromRow to the last row has a nonzero alpha. When
     * fromRow is at or past the height, the loop never runs and the result is false.
     */
    private static boolean drawn(Bitmap bitmap, int fromRow) {
        for (int y = fromRow; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) return true;
            }
        }
        return false;
    }
}
