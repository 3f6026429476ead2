/*
 * Drives ClientVerify's static consent state for one head unit through unknown, agreed, refused
 * and cleared in a single test, asserting checkHUID's result after each step. tearDown wipes both
 * the in-memory cache and the stored HUIDs, so every test starts with HU-1 unknown.
 */
package net.fennora.sytaren.utils;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Car connection consent: a car the user agreed to passes checkHUID, a refused one is
 * turned away for the rest of the run, any other one must be asked about.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientVerifyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Both are emptied because agree and refuse change state that outlives a single test; the
        // first assert depends on HU-1 starting unknown.
        ClientVerify.clearCache();
        ClientVerify.removeAllHUIDsFromSP(context);
    }

    @Test
    public void agreeRefuseAndAsk() {
        assertEquals(0, ClientVerify.checkHUID(context, "HU-1", "uuid", "car"));
        // An empty HUID also yields 0, so it is asked about rather than passed or turned away.
        assertEquals(0, ClientVerify.checkHUID(context, "", "uuid", "car"));

        ClientVerify.agree(context, "car", "HU-1");
        assertEquals(1, ClientVerify.checkHUID(context, "HU-1", "uuid", "car"));

        // The address set here is the one the assert after refuse expects in the WLAN refuse list,
        // so it must be set before refuse runs.
        ClientVerify.mConnectedAddress = "02:00:00:00:00:01";
        ClientVerify.refuse(context, "car", "HU-1");
        assertEquals(-1, ClientVerify.checkHUID(context, "HU-1", "uuid", "car"));
        assertTrue(ClientVerify.isInRefuseWlanList("02:00:00:00:00:01"));

        // Clearing the refusals asks again: the refusal also withdrew the earlier consent.
        ClientVerify.clearRefuseList();
        assertTrue(ClientVerify.refuseListIsEmpty());
        assertFalse(ClientVerify.isInRefuseWlanList("02:00:00:00:00:01"));
        assertEquals(0, ClientVerify.checkHUID(context, "HU-1", "uuid", "car"));
    }
}
