/*
 * Feeds utterances and engine results to NavActionParser.parseNavAction and checks which CMDNAVI
 * it picks, including null when the utterance holds more than one command. Two commands are then
 * run through SlaverNavActionResult.doAction, and their effect on the stored map theme and
 * broadcast setting is read back. The broadcast test first waits for the stored settings to load,
 * then marks a guidance as running through NaviDataManager's private onNavigating flag. It polls
 * because the setting is stored and applied on other threads.
 */
package net.fennora.sytaren.navi.speech;

import android.app.Application;
import android.os.Looper;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.speech.result.SlaverNavActionResult;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice navigation: what the user says during navigation, or the intent the engine
 * recognised, becomes one map command; a cancel phrase always wins, the whole utterance must fit.
 */
@RunWith(RobolectricTestRunner.class)
public class NavActionParserTest {

    /**
     * Passes text, intent, via and condition through unchanged, with the last argument always
     * true.
     */
    private static CMDNAVI parse(String text, String intent, String via, String condition) {
        return NavActionParser.parseNavAction(text, intent, via, condition, true);
    }

    @Test
    public void utterancesAndIntentsBecomeMapCommands() {
        assertEquals(CMDNAVI.EXIT_NAVI, parse("我想要退出导航", null, null, ""));
        // The CANCEL_MAP intent yields EXIT_NAVI even though the words ask for traffic.
        assertEquals(CMDNAVI.EXIT_NAVI, parse("打开路况", "CANCEL_MAP", null, ""));
        assertEquals(CMDNAVI.OPEN_TRAFFIC, parse("打开实时路况", null, null, ""));
        assertEquals(CMDNAVI.CLOSE_TTS, parse("关闭导航语音播报", null, null, ""));
        assertEquals(CMDNAVI.AGAIN_PLAN, parse("重新规划", null, null, ""));
        assertEquals(CMDNAVI.AGAIN_PLAN_AVOID_JAM, parse("走不堵的路吧", null, null, ""));
        // the route condition the engine understood picks the strategy too
        assertEquals(CMDNAVI.AGAIN_PLAN_AVOID_COST, parse("换一条", null, null, "NO_TOLL"));
        assertEquals(CMDNAVI.SWITCH_NIGHT, parse("切换到夜间模式", null, null, ""));
        assertEquals(CMDNAVI.MAP_REDUCE, parse("缩小", "ZOOM_OUT", null, ""));
        assertEquals(CMDNAVI.PREVIEW_TIME_DISTANCE, parse("到目的地还有多远", null, null, ""));
        // With the NAVI_INFO intent, the via value TIME_REMAIN selects the remaining time and
        // distance preview.
        assertEquals(CMDNAVI.PREVIEW_TIME_DISTANCE, parse("还要多久", "NAVI_INFO", "TIME_REMAIN", ""));
        assertEquals(CMDNAVI.QUERY_CURRENT_LOCATION, parse("我在哪里", null, null, ""));
        assertEquals(CMDNAVI.COLLECT_END_POI, parse("收藏目的地", null, null, ""));
        // only whole utterances match
        assertNull(parse("打开路况然后放首歌", null, null, ""));
    }

    @Test
    public void dayModeMakesTheMapLightAndNightModeDark() {
        Application app = RuntimeEnvironment.getApplication();
        // doAction runs against the application set here, and the stored map mode is read back
        // from it after each command.
        MainApplication.setInstance(app);
        // Day comes first and night second, so the second command has to change the stored mode
        // back.
        new SlaverNavActionResult(parse("切换到白天模式", null, null, "")).doAction();
        assertEquals(ThemeMode.LIGHT, ThemeSetting.getMapMode(app));
        new SlaverNavActionResult(parse("切换到夜间模式", null, null, "")).doAction();
        assertEquals(ThemeMode.DARK, ThemeSetting.getMapMode(app));
    }

    @Test
    public void closeBroadcastDuringAGuidanceMutesItsVoice() throws Exception {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        NavigationSetting setting = NaviDataManager.setting();
        // the stored settings load (broadcast mode 1, detailed, by default), then a guidance runs
        for (int i = 0; i < 50 && setting.broadcastMode() != 1; i++) idle();
        ((AtomicBoolean) ReflectionHelpers.getStaticField(NaviDataManager.class, "onNavigating")).set(true);

        new SlaverNavActionResult(parse("关闭导航语音播报", null, null, "")).doAction();
        // The loop only waits; the assertion below is what fails if the mute never comes.
        for (int i = 0; i < 50 && !setting.isBroadcastMute(); i++) idle();
        assertTrue(setting.isBroadcastMute());
    }

    /** The setting is stored on the io thread and applied on the main thread. */
    private static void idle() throws InterruptedException {
        // The sleep lets the io thread store the value, and the idle runs what that thread posted
        // to the main thread.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
