/*
 * Drives the app under Robolectric from MainActivity to the car-link home, then along each path in
 * WAYS, checking the layout after every step. The test method owns the flow. touch finds a target
 * with find and placeOf and presses it through the decor view. assertFits collects the clickable
 * views and uses reachedAt, isInside and inScrollingList to judge whether each one has a size,
 * lies on screen and is uncovered. All timing goes through idle, which advances the paused main
 * looper, so each step relies on the idle before it having let posted work run. One home activity
 * serves every way, so each way has to end back on page_container before the next begins.
 */
package com.example.wuyang_honda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.screen.RemoteScreenActivity;

import net.fennora.sytaren.EcActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.ecsdk.CarLinkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import io.flutter.plugin.common.MethodChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's screens on a phone of 360 x 740 dp, walked by touch from the first screen as the
 * user goes: the Flutter host's remoteScreen call opens the permission guide, whose start button
 * runs the permission chain and opens the car-link home; each icon of the home grid and each key
 * of its bottom bar opens a screen, and some ways go on into a tab, a list or a form. Every touch
 * has to land on the control it is meant for (not on a view over it), and on every screen on the
 * way each clickable view has a size and lies on the screen (or in a list that scrolls it in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port-xhdpi", shadows = CarLinkTest.ShadowP2pDiscovery.class)
public class PhoneScreensWalkTest {

    /** The ways in from the home: grid:N is the Nth icon, id:NAME a view, text:T a view showing T. */
    private static final String[][] WAYS = {
            {"grid:0"}, {"grid:1"}, {"grid:2"}, {"grid:3", "text:每日必听"}, {"grid:4", "text:省市电台"},
            {"grid:5", "text:拨号", "text:通讯录"}, {"grid:6"}, {"grid:7", "text:知道了"}, {"grid:8"}, {"grid:9"},
            {"grid:10", "text:点击登录"}, {"id:iv_navi"}, {"id:iv_music"}, {"id:iv_speech"}, {"id:iv_menu"},
    };

    @Test
    public void everyScreenFromTheStartFitsThePhoneAndTakesItsTouches() {
        // behind the SDK's refused licence check, as EcManager.preInit leaves it
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // setup() drives the activity through create, start, resume and visible, so the decor view
        // is laid out before any geometry is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main looper is paused under Robolectric, so nothing posted runs until idle advances
        // its clock; the channel call waits until delayed work posted during startup has run.
        idle(1100);
        // Sends remoteScreen from the Dart side of the messenger, as Flutter code would, so the
        // host's handler on wuyang.channel gets it and starts the guide.
        new MethodChannel(main.getFlutterEngine().getDartExecutor().getDartSideMessenger(), "wuyang.channel")
                .invokeMethod("remoteScreen", null);
        idle(100);
        // Robolectric records a started intent but does not launch it, so the test takes the
        // intent from the shadow and builds the guide from it, keeping any extras the host put in
        // it.
        RemoteScreenActivity guide = Robolectric.buildActivity(RemoteScreenActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle(100);
        assertFits(guide, "the permission guide");
        touch(guide, "id:bt_start");
        // the user grants each permission request, then the call-screening role
        ShadowActivity shadow = shadowOf(guide);
        ShadowActivity.IntentForResult ask;
        while ((ask = shadow.getNextStartedActivityForResult()).intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
            String[] names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            // Permissions are granted before the result is delivered, so any check the guide makes
            // when the result arrives already sees them held.
            shadowOf(guide.getApplication()).grantPermissions(names);
            // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every requested name
            // is reported granted.
            shadow.receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        }
        // After the loop, ask holds the first request that is not a permission request; answering
        // it with RESULT_OK and no data lets the chain go on to start the home.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
        idle(300);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(EcActivity.class.getName(), next.getComponent().getClassName());
        EcActivity home = Robolectric.buildActivity(EcActivity.class, next).setup().get();
        // The long idle lets the home's delayed setup settle before its grid icons are searched.
        idle(2000);
        assertFits(home, "the home");

        // Every way starts from the home's pages. where grows with each step, so a failure names
        // the whole path, for example "the home > grid:5 > text:拨号".
        for (String[] way : WAYS) {
            String where = "the home";
            for (String step : way) {
                touch(home, step);
                idle(1500);
                where += " > " + step;
                assertFits(home, where);
            }
            // The home's pages are not visible while a screen opened from the home is showing, so
            // their visibility tells whether the way has been backed out of.
            View pages = home.findViewById(home.getResources().getIdentifier("page_container", "id", home.getPackageName()));
            // A way of three steps needs up to three back presses; the cap of five ends the loop
            // if back never restores the pages, and the next way then starts from wherever the
            // home is left, without a failure here.
            for (int i = 0; i < 5 && pages.getVisibility() != View.VISIBLE; i++) { // back to the home's pages
                // Back is sent to the activity as a down and up pair, because handling that acts
                // on the key-up sees nothing from a down alone.
                home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                idle(800);
            }
        }
    }

    /** Taps the centre of the view that the step names, as a finger does, and checks that the touch reached it. */
    private static void touch(Activity activity, String step) {
        View decor = activity.getWindow().getDecorView();
        List<View> found = new ArrayList<>();
        // Everything after the first colon is the name, so grid:5 gives "5" and id:iv_navi gives
        // "iv_navi"; a text step may itself contain colons.
        String name = step.substring(step.indexOf(':') + 1);
        if (step.startsWith("grid:")) {
            // The grid icons are the visible iv_icon views in depth-first tree order, so index N
            // is the Nth such view met in that walk.
            find(decor, v -> "iv_icon".equals(idName(v)), found);
            int n = Integer.parseInt(name);
            assertTrue("the home grid has no icon " + n, n < found.size());
            // The list is narrowed to that one icon, so the topmost rule below picks exactly it.
            found = found.subList(n, n + 1);
        } else if (step.startsWith("text:")) {
            find(decor, v -> v instanceof TextView && name.equals(String.valueOf(((TextView) v).getText())), found);
        } else {
            find(decor, v -> name.equals(idName(v)), found);
        }
        assertTrue("nothing on the screen for " + step, !found.isEmpty());
        // find adds views in drawing order, so the last match is the one drawn over the others;
        // when the same text shows twice, the front one is tapped.
        View target = found.get(found.size() - 1); // the topmost
        Rect place = placeOf(target);
        float x = place.exactCenterX(), y = place.exactCenterY();
        long t = SystemClock.uptimeMillis();
        // The down at t and the up at t + 200 make a 200 ms press, shorter than the default
        // long-press timeout, so the gesture is a tap.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(150); // a control in a scrolling list shows itself pressed after the tap timeout
        // Pressed state is read between down and up, because it clears on the up; the target only
        // becomes pressed if the down was dispatched to it, so a view lying over it leaves it
        // unpressed.
        boolean reached = target.isPressed();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        idle(100); // the click runs after the finger is up
        assertTrue("the touch on " + step + " went to another view", reached);
    }

    /** Each visible clickable view has a size and lies on the screen, or in a list that scrolls it there. */
    private static void assertFits(Activity activity, String where) {
        View decor = activity.getWindow().getDecorView();
        // The screen is the decor view's own size in px; at xhdpi, 360 x 740 dp is 720 x 1480 px.
        Rect screen = new Rect(0, 0, decor.getWidth(), decor.getHeight());
        List<View> controls = new ArrayList<>();
        // find skips any subtree that is not VISIBLE, so hidden controls are never judged.
        find(decor, View::isClickable, controls);
        for (View v : controls) {
            Rect place = placeOf(v);
            String what = where + ": " + v.getClass().getSimpleName() + " #" + idName(v) + " " + place.toShortString();
            // The size check comes before the list exemption, so even rows in a scrolling list
            // must have a size.
            if (v.getWidth() == 0 || v.getHeight() == 0) fail(what + " is 0 px");
            if (inScrollingList(v)) continue; // a list scrolls its rows onto the screen and out from under a float
            if (!screen.contains(place)) fail(what + " is off the screen");
            View reached = reachedAt(decor, place.centerX(), place.centerY());
            // reachedAt returns null only if no visible clickable view on the path down from the
            // decor contains the centre; v itself is visible and clickable, so an ancestor's
            // rectangle must leave that point out.
            if (reached == null) fail(what + " lies outside its parent, where no touch reaches it");
            // a cover takes the whole screen, and a dialog's panel what lies wholly under it, with their touches
            Rect cover = placeOf(reached);
            // For example, a full-screen overlay equals the screen, and a clickable 600 x 400 px
            // panel that wholly holds a 100 x 50 px button also counts as modal; a floating button
            // over half of v does not.
            boolean modal = cover.equals(screen) || reached instanceof ViewGroup && cover.contains(place);
            // A touch that reaches v, or a clickable child inside v, is accepted, since it still
            // lands within the control.
            if (!modal && !isInside(reached, v)) {
                fail(what + " is covered by " + reached.getClass().getSimpleName() + " #" + idName(reached));
            }
        }
    }

    /** The view that a finger at (x, y) reaches: the topmost clickable one there, children before their parent. */
    private static View reachedAt(View v, int x, int y) {
        // A point outside a view's rectangle is never tried on that view's children, just as a
        // parent does not pass on touches that fall outside its bounds.
        if (v.getVisibility() != View.VISIBLE || !placeOf(v).contains(x, y)) return null;
        if (v instanceof ViewGroup) {
            // Children are tried from last to first, because later children draw on top and take
            // the touch first.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View reached = reachedAt(((ViewGroup) v).getChildAt(i), x, y);
                if (reached != null) return reached;
            }
        }
        // A view that is neither clickable nor long-clickable lets the touch fall through to its
        // parent.
        return v.isClickable() || v.isLongClickable() ? v : null;
    }

    /**
     * Walks from view up through its parents and returns true if ancestor is on that chain, view
     * itself included; the walk stops at the root, whose parent is not a View.
     */
    private static boolean isInside(View view, View ancestor) {
        for (Object p = view; p instanceof View; p = ((View) p).getParent()) {
            if (p == ancestor) return true;
        }
        return false;
    }

    /**
     * The walk starts at the parent, so a scrolling container is not exempted on its own account;
     * any scrolling ancestor, however far up, exempts v, and pages of a ViewPager count as such.
     */
    private static boolean inScrollingList(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof AbsListView || p instanceof RecyclerView || p instanceof ScrollView
                    || p instanceof NestedScrollView || p instanceof HorizontalScrollView || p instanceof ViewPager) {
                return true;
            }
        }
        return false;
    }

    /** The visible views that match, in drawing order (the last is the topmost). */
    private static void find(View v, Predicate<View> match, List<View> out) {
        // A view that is invisible or gone hides its whole subtree, so nothing below it is
        // collected.
        if (v.getVisibility() != View.VISIBLE) return;
        if (match.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            // Pre-order, children in index order: a parent comes before its children and earlier
            // siblings before later ones, the order in which they are drawn.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), match, out);
        }
    }

    /** Where the view lies in its window, in px. */
    private static Rect placeOf(View v) {
        int[] xy = new int[2];
        // The location includes the parents' scroll offsets and translations, so the rectangle is
        // where the view is drawn rather than where it was laid out.
        v.getLocationInWindow(xy);
        return new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());
    }

    /**
     * Returns an empty string for views with no id, and also for ids with no resource entry, which
     * getResourceEntryName rejects by throwing.
     */
    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException noName) {
            return "";
        }
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task due by then, so
     * delayed posts inside that window run in order.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
