/*
 * Three separate tests, each with its own strategy objects. They check that a car flag clears the
 * flags it conflicts with, that different() compares set() copies and ignores multi-path, and that
 * the motorcycle strategy keeps a single choice, as its status string shows.
 */
package net.fennora.sytaren.common.entity;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

/**
 * The route preferences that the navigation settings store and hand to route planning: "prefer
 * highways" cannot stand with "avoid highways"/"avoid tolls" (car), and a motorcycle has exactly
 * one preference.
 */
public class RouteStrategyRulesTest {

    @Test
    public void carPreferHighwaysExcludesAvoidOptions() {
        PathStrategy strategy = new PathStrategy();
        strategy.setAvoidCongestion(true);
        strategy.setAvoidHighSpeed(true);
        strategy.setAvoidCost(true);

        // Turning on prefer highways clears both avoid highways and avoid tolls.
        strategy.setPriorityHighSpeed(true);
        assertFalse(strategy.isAvoidHighSpeed());
        assertFalse(strategy.isAvoidCost());
        assertTrue("congestion is independent", strategy.isAvoidCongestion());
        // The status string joins the flags that are on with "|", here congestion first and then
        // priority.
        assertEquals("avoid_congestion|priority_highspeed", strategy.toStatusString());

        // The rule works in both directions: turning avoid tolls back on clears prefer highways.
        strategy.setAvoidCost(true);
        assertFalse(strategy.isPriorityHighSpeed());
    }

    @Test
    public void carDifferenceIgnoresMultiPath() {
        PathStrategy stored = new PathStrategy();
        PathStrategy chosen = new PathStrategy();
        // chosen becomes a copy of stored, and only its multi-path flag is then changed.
        chosen.set(stored);
        chosen.setMultiPath(false);
        assertFalse(stored.different(chosen));

        chosen.setAvoidCongestion(true);
        assertTrue(stored.different(chosen));
        // A null strategy counts as different.
        assertTrue(stored.different(null));
    }

    @Test
    public void motoKeepsExactlyOnePreference() {
        MotoPathStrategy strategy = new MotoPathStrategy();
        // A new motorcycle strategy starts with smart recommend as its one preference.
        assertEquals("smart_recommend", strategy.toStatusString());

        strategy.setAvoidHighSpeed(true);
        assertFalse(strategy.isSmartRecommend());
        strategy.setPriorityHighSpeed(true);
        assertFalse(strategy.isAvoidHighSpeed());
        assertEquals("priority_highspeed", strategy.toStatusString());

        MotoPathStrategy stored = new MotoPathStrategy();
        // The default differs from a strategy set to prefer highways; after set() copies it, the
        // two no longer differ.
        assertTrue(stored.different(strategy));
        stored.set(strategy);
        assertFalse(stored.different(strategy));
    }
}
