package net.fennora.sytaren.common.httpapi.response;

import net.fennora.sytaren.ecsdk.SDKResponseConfigCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SDK configuration the dispatcher stored is read back into the cache with the value types
 * its checks expect (flags as Boolean, connect types as Integer, channels and flavors as text).
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectConfigResponseTest {

    @Test
    public void storedConfigurationDrivesTheCacheChecks() {
        SDKResponseConfigCache cache = new SDKResponseConfigCache();
        cache.setmCacheConfig(ProjectConfigResponse.convert2Object("{\"isValid\":false,\"isExpired\":true,"
                + "\"connectType\":[1,4],\"channels\":[\"c1\",\"c2\"],\"flavors\":[3,7],"
                + "\"talkieProject\":\"CFTalkie\",\"supportHUD\":true}"));

        assertFalse(cache.isKeyValid());
        assertTrue(cache.isKeyExpired());
        // The connect type list [1,4] is read back as one bit mask, 2 | 8 = 10, not as a list or a
        // sum.
        assertEquals(2 | 8, cache.getResponseConnectType());
        assertTrue(cache.isChannelValid("c2"));
        assertFalse(cache.isChannelValid("c3"));
        // Flavors arrive as JSON numbers and are kept as text, yet a plain int query still
        // matches.
        assertTrue(cache.isFlavorValid(7));
        assertEquals("CFTalkie", cache.getTalkieProject());
    }

    @Test
    public void emptyOrBrokenTextGivesNoConfiguration() {
        // Empty and non-JSON text both give null rather than throwing, so callers must check for
        // null.
        assertNull(ProjectConfigResponse.convert2Object(""));
        assertNull(ProjectConfigResponse.convert2Object("not json"));
    }
}
