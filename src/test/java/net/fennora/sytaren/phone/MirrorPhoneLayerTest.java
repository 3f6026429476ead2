/*
 * Drives the phone layers under Robolectric. A Screen stub hosts a LayerManagerImpl so
 * MirrorPhoneLayer can be added and clicked as on the car screen, PhoneBook serves the call-log
 * and contacts authorities, and started activities are read back from the application shadow. Two
 * tests persist a contact, one as a VIP slot through MirrorContactsLayer and CustomUtils and one
 * through CustomContactHelper, and look it up again. The last builds EcActivity and dispatches
 * page 106 through Switch2AppPageDispatcher.
 */
package net.fennora.sytaren.phone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.EcActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerHost;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.Owner;
import net.fennora.sytaren.phone.db.CustomContactHelper;
import net.fennora.sytaren.phone.layer.MirrorContactsLayer;
import net.fennora.sytaren.phone.layer.MirrorPhoneLayer;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.utils.CustomUtils;
import net.fennora.sytaren.speech.SpeechTestSupport;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Switch2AppPageDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone on the car screen: the phone layer opens on the call log; on the dial pad the dial key
 * first fills in the last call's number, and pressed again calls it; the car's page 106 opens
 * the phone home's layer on the dial pad.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorPhoneLayerTest {

    /** The car screen's root: one container that the layers are laid into. */
    private static class Screen implements LayerHost, Owner {
        /**
         * Every container id maps to this one FrameLayout, so all layers stack in a single view
         * tree under the activity's content.
         */
        final FrameLayout root;
        /**
         * Created before the constructor body runs, while root is still null, with this Screen as
         * its host.
         */
        final LayerManagerImpl manager = new LayerManagerImpl(this);

        Screen(Activity activity) {
            root = new FrameLayout(activity);
            activity.setContentView(root);
        }

        @Override public ViewGroup getContainer(int containerId) { return root; }
        @Override public Context getContext() { return root.getContext(); }
        @Override public LayerManagerImpl getLayerManager() { return manager; }
        @Override public Owner getOwner() { return this; }
        /**
         * Pause and resume notifications for the top layer are ignored; no assertion depends on
         * them.
         */
        @Override public void onPause(Layer topLayer) { }
        @Override public void onResume(Layer topLayer) { }
    }

    /**
     * Performs the click, then advances the paused main looper by one second so work posted or
     * delayed by the click has run before the next check.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void dialKeyFillsTheLastCallAndCallsIt() {
        // ActivityStackManager gets the application before any activity is built.
        ActivityStackManager.getInstance().onCreate(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainApplication.setInstance(activity.getApplication());
        // Call-log, call and phone-state permissions are granted up front so the layer can read
        // the log and the dial key can place the call.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // PhoneBook answers queries on the call-log authority; the adapter below is expected to
        // show exactly one row from it.
        Robolectric.setupContentProvider(PhoneBook.class, CallLog.AUTHORITY);
        // From here on, layers added through LayerManager.get() go to this screen's manager and
        // view.
        LayerManager.get().setPhoneImpl(new Screen(activity).manager);

        LayerManager.get().add(new MirrorPhoneLayer());
        View layer = LayerManager.get().getTop().getView();
        ListView callLog = layer.findViewById(R.id.layer_lv_call_log);
        // The call log loads asynchronously, so the test polls until the list is shown and holds
        // one entry.
        SpeechTestSupport.waitFor(() -> callLog.isShown() && callLog.getAdapter().getCount() == 1, "the call log");

        // After switching to the dial pad, both presses go to the same key, and only the second
        // yields a started activity for getNextStartedActivity.
        click(layer.findViewById(R.id.layer_phone_rb_dial));
        click(layer.findViewById(R.id.rl_dail_button));
        click(layer.findViewById(R.id.rl_dail_button));
        Intent call = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800138000", call.getDataString());
    }

    @Test
    public void vipContactSavedFromTheContactsLayerIsReadBackAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.setInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        MirrorContactsLayer layer = new MirrorContactsLayer();
        // The layer is not attached to a host here, so its context field is set to the application
        // by reflection.
        ReflectionHelpers.setField(layer, "context", app);
        CustomContact contact = new CustomContact();
        contact.setName("张三");
        contact.setNumber("13800138000");
        // Index 0 is the VIP slot the contact goes into; getContact(0) below reads the same slot.
        layer.executeSelectData(contact, 0);

        // The app starts again: the VIP slots are read from storage.
        ReflectionHelpers.setStaticField(CustomUtils.class, "instance", null);
        // With the singleton cleared, getInstance builds a new CustomUtils, so the number can only
        // come from what executeSelectData stored.
        assertEquals("13800138000", CustomUtils.getInstance().getContact(0).optString("number"));
    }

    @Test
    public void contactSavedToTheCustomListIsStored() {
        // Resetting the singleton makes getHelper open a fresh helper for this test's application
        // rather than reuse one from another test.
        ReflectionHelpers.setStaticField(CustomContactHelper.class, "instance", null);
        CustomContactHelper helper = CustomContactHelper.getHelper(RuntimeEnvironment.getApplication());
        CustomContact contact = new CustomContact();
        contact.setName("张三");
        contact.setNumber("13800138000");
        // Saved with false as the second argument; isExist then finds it by number alone.
        helper.save(contact, false);
        assertTrue(helper.isExist("13800138000"));
    }

    @Test
    public void carPage106OpensTheDialPadOnThePhoneHome() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityStackManager.getInstance().onCreate(app);
        // ThemeManager is initialised with the application and a null second argument before
        // EcActivity is built.
        ThemeManager.get().init(app, null);
        Robolectric.buildActivity(EcActivity.class).setup();

        // 106 is the car's page code; the main looper is then idled for a second so work posted by
        // the dispatch has run before the top layer is read.
        Switch2AppPageDispatcher.get().dispatchSwitch2AppPage(106);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View layer = LayerManager.get().getTop().getView();
        // isShown is true only when the dial layout and every ancestor are visible and attached.
        assertTrue(layer.findViewById(R.id.layer_rl_dail_layout).isShown());
    }
}
