package net.fennora.sytaren.navi.view;

import android.os.Looper;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The voice assistant's map commands during a guidance: command 48 turns the guidance voice off
 * (the stored broadcast mode becomes 0, mute).
 */
@RunWith(RobolectricTestRunner.class)
public class TxzMapToolViewTest {

    @Test
    public void commandFortyEightTurnsTheGuidanceVoiceOff() throws Exception {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        NavigationSetting setting = NaviDataManager.setting();
        // the stored settings load (broadcast mode 1, detailed, by default)
        await(() -> setting.broadcastMode() == 1);
        // a guidance runs, as the engine's onStartNavigation marks it
        ((AtomicBoolean) ReflectionHelpers.getStaticField(NaviDataManager.class, "onNavigating")).set(true);

        new TxzMapToolView().executeCMDNavi(null, 48, TxzMapToolView.FROM_ONLY_STRATEGY);
        await(setting::isBroadcastMute);
        assertTrue(setting.isBroadcastMute());
    }

    /** The setting is stored on the io thread and applied on the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
