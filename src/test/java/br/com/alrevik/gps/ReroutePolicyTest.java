/*
 * Checks ReroutePolicy's evidence rule. update takes a time in milliseconds, a flag, an accuracy
 * and a distance from the route, and returns true once enough off-route fixes have built up.
 * attempted and failed then hold further requests back for a while.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReroutePolicyTest {
    @Test public void fourOffRouteFixesOverThreeSecondsAskForAReroute() {
        ReroutePolicy policy = new ReroutePolicy();
        // Fixes at 1, 2 and 3 s are not enough. The fourth, at 4 s and three seconds after the
        // first, asks for a reroute.
        assertFalse(policy.update(1000, false, 10, 100)); assertFalse(policy.update(2000, false, 10, 100));
        assertFalse(policy.update(3000, false, 10, 100));
        assertTrue(policy.update(4000, false, 10, 100));
    }

    @Test public void nearRouteInaccurateOrGappedFixesDropTheEvidenceAndAttemptsCoolDown() {
        ReroutePolicy policy = new ReroutePolicy();
        policy.update(1000, false, 10, 100); policy.update(2000, false, 10, 100); policy.update(3000, false, 10, 100);
        // A distance of 40 counts as near the route and clears the evidence, so this update
        // returns false.
        assertFalse(policy.update(4000, false, 10, 40));
        policy.update(5000, false, 10, 100); policy.update(6000, false, 30, 100);
        // Accuracy 30 clears the evidence again, so 7 s is false too.
        assertFalse(policy.update(7000, false, 10, 100));
        policy.update(13_000, false, 10, 100); policy.update(14_000, false, 10, 100); policy.update(15_000, false, 10, 100);
        assertTrue(policy.update(16_000, false, 10, 100));
        // After an attempt at 16 s that failed, every update up to 27 s returns false. At 28 s, 12
        // s after the attempt, update may ask again.
        policy.attempted(16_000); policy.failed();
        for (long t = 17_000; t < 28_000; t += 1000) assertFalse(policy.update(t, false, 10, 100));
        assertTrue(policy.update(28_000, false, 10, 100));
        // A fix with the flag true at distance 0 clears the evidence, so the next off-route fix on
        // its own returns false.
        policy.update(29_000, true, 10, 0);
        assertFalse(policy.update(30_000, false, 10, 100));
    }
}
