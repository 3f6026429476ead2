/*
 * Checks that a handshake channel is stored for the context and that it switches channel-specific
 * features such as QQ Music.
 */
package net.fennora.sytaren.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The car's channel from the handshake decides per-channel features.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelUtilTest {

    @Test
    public void channelIsKeptAndSelectsFeatures() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ChannelUtil.initLinkChannel(context, "APFU02"));
        // Giving the channel that is already stored returns false, while a different one returns
        // true, as gwm05 does below.
        assertFalse(ChannelUtil.initLinkChannel(context, "APFU02"));
        assertEquals("APFU02", ChannelUtil.getLinkChannel(context));
        assertTrue(ChannelUtil.isLinked(context));
        // APFU02 turns QQ Music off, and the gwm05 channel turns it back on.
        assertFalse(ChannelUtil.isQQMusicEnable(context));
        assertTrue(ChannelUtil.isAPFU02Channel(ChannelUtil.getCachedLinkChannel()));

        assertTrue(ChannelUtil.initLinkChannel(context, "gwm05"));
        assertTrue(ChannelUtil.isGWM05Channel());
        assertTrue(ChannelUtil.isQQMusicEnable(context));
    }
}
