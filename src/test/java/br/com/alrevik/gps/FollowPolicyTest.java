/*
 * Checks FollowPolicy's camera math: heading interpolation across north, clamped mixing, eased
 * zoom, and the zoom chosen from speed, a coming maneuver and a distance-like fourth argument.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FollowPolicyTest {
    @Test public void interpolationClampsAndTurnsTheShortWay() {
        // Halfway from 350 to 10 gives 0, not 180, because the turn goes the short way through
        // north. A fraction of 2 is clamped to the end value, and halfway from 10 to 310 gives
        // 340.
        assertEquals(0, FollowPolicy.heading(350, 10, 0.5), 1e-9);
        assertEquals(10, FollowPolicy.heading(350, 10, 2), 1e-9);
        assertEquals(340, FollowPolicy.heading(10, 310, 0.5), 1e-9);
        assertEquals(20, FollowPolicy.angleDelta(350, 10), 1e-9);
        // The fraction is clamped to 0..1, so 1.5 gives the end value 4 and -1 gives the start
        // value 2.
        assertEquals(4, FollowPolicy.mix(2, 4, 1.5), 1e-9);
        assertEquals(2, FollowPolicy.mix(2, 4, -1), 1e-9);
    }

    @Test public void smoothZoomEasesTowardTheTarget() {
        double eased = FollowPolicy.smoothZoom(15, 17, 0.3);
        assertTrue(eased > 15 && eased < 17);
        // A large step of 60 lands on the target. A NaN target gives NaN rather than being
        // ignored.
        assertEquals(17, FollowPolicy.smoothZoom(15, 17, 60), 1e-6);
        assertTrue(Double.isNaN(FollowPolicy.smoothZoom(15, Double.NaN, 0.3)));
    }

    @Test public void dynamicZoomFollowsSpeedManeuversAndDensityWithinBounds() {
        // With false and an infinite fourth argument, zoom is 17.5 at speed 0, drops as speed
        // rises and bottoms out at 15 by 300.
        assertEquals(17.5, FollowPolicy.dynamicZoom(1, false, 0, Double.POSITIVE_INFINITY), 1e-9);
        assertTrue(FollowPolicy.dynamicZoom(1, false, 60, Double.POSITIVE_INFINITY) < 17.5);
        assertEquals(15, FollowPolicy.dynamicZoom(1, false, 300, Double.POSITIVE_INFINITY), 1e-9);
        // With true, a fourth argument of 0 lifts zoom to 18.5, while 250 leaves it at 17.5. A
        // first argument of 2 lowers the base by 0.25, and even 1e300 keeps the zoom at 4 or
        // above.
        assertEquals(18.5, FollowPolicy.dynamicZoom(1, true, 0, 0), 1e-9);
        assertEquals(17.5, FollowPolicy.dynamicZoom(1, true, 0, 250), 1e-9);
        assertEquals(17.25, FollowPolicy.dynamicZoom(2, false, 0, Double.POSITIVE_INFINITY), 1e-9);
        assertTrue(FollowPolicy.dynamicZoom(1e300, false, 0, 0) >= 4);
    }
}
