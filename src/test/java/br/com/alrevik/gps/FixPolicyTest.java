/*
 * Checks FixPolicy's filters: when a location fix counts as fresh, which speed is used, and when a
 * fix's bearing may steer the heading.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixPolicyTest {
    static final long NOW = 100_000_000_000L;

    @Test public void freshNeedsPositionAccuracyAndAnAgeUpToTenSeconds() {
        // Times are in nanoseconds. A fix exactly 10_000_000_000 ns old is still fresh, one
        // nanosecond more is stale, and a fix stamped after now is refused.
        assertTrue(FixPolicy.fresh(-8.06, -34.87, true, 5, NOW - 10_000_000_000L, NOW));
        assertFalse(FixPolicy.fresh(-8.06, -34.87, true, 5, NOW - 10_000_000_001L, NOW));
        assertFalse(FixPolicy.fresh(-8.06, -34.87, true, 5, NOW + 1, NOW));
        assertFalse(FixPolicy.fresh(-8.06, -34.87, false, 5, NOW, NOW));
        // NaN or negative accuracy is refused, and so is a NaN latitude.
        assertFalse(FixPolicy.fresh(-8.06, -34.87, true, Double.NaN, NOW, NOW));
        assertFalse(FixPolicy.fresh(-8.06, -34.87, true, -1, NOW, NOW));
        assertFalse(FixPolicy.fresh(Double.NaN, -34.87, true, 5, NOW, NOW));
    }

    @Test public void speedIsZeroUnlessKnownFiniteAndNotNegative() {
        assertEquals(7.5, FixPolicy.speed(true, 7.5), 0);
        assertEquals(0, FixPolicy.speed(false, 7.5), 0);
        assertEquals(0, FixPolicy.speed(true, -1), 0);
        assertEquals(0, FixPolicy.speed(true, Double.NaN), 0);
    }

    @Test public void courseNeedsBearingSpeedAndAccuracy() {
        // Bearing 0 with speed 1.5 and accuracy 20 passes, so those limits are inclusive. Speed
        // 1.4, accuracy 20.5 and bearing 360 each fail.
        assertTrue(FixPolicy.heading(true, 0, 1.5, 20));
        assertFalse(FixPolicy.heading(true, 360, 5, 5));
        assertFalse(FixPolicy.heading(false, 90, 5, 5));
        assertFalse(FixPolicy.heading(true, 90, 1.4, 5));
        assertFalse(FixPolicy.heading(true, 90, 5, 20.5));
    }
}
