/*
 * Tests Geo's snap, angle and valid helpers and RouteMatcher.update along a straight northward
 * line. cumulative() gives the along distances that both rely on. The matcher is fed fixes with
 * growing timestamps to check which ones are accepted and how its progress moves.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RouteMatchingTest {
    /**
     * Four points 0.001° of latitude apart, about 111 m each, running due north on one meridian.
     */
    static final double[][] NORTH = {{-8.0630, -34.87}, {-8.0620, -34.87}, {-8.0610, -34.87}, {-8.0600, -34.87}};

    /**
     * A running sum of segment lengths, so out[i] is the distance from the first point to point i;
     * out[0] stays 0.
     */
    static double[] cumulative(double[][] points) {
        double[] out = new double[points.length];
        for (int i = 1; i < points.length; i++) out[i] = out[i - 1] + Geo.distance(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1]);
        return out;
    }

    @Test public void snapProjectsOntoTheNearestSegmentWithinTheRange() {
        double[] along = cumulative(NORTH);
        // The fix lies 0.0001° east of the line, midway along segment 1 (points 1 to 2). It snaps
        // there about 11 m off the line, with bearing 0.
        Geo.Snap snap = Geo.snap(-8.0615, -34.8701, NORTH, along, 0, 3);
        assertEquals(1, snap.index);
        assertEquals(-8.0615, snap.lat, 1e-9);
        assertEquals((along[1] + along[2]) / 2, snap.along, 0.5);
        assertEquals(11, snap.distance, 0.5);
        assertEquals(0, snap.bearing, 0.01);
        // A search range of 2 to 2 excludes segment 1, and index -1 marks that nothing was
        // snapped.
        assertEquals(-1, Geo.snap(-8.0615, -34.8701, NORTH, along, 2, 2).index);
        assertEquals(20, Geo.angle(350, 10), 1e-9);
        assertFalse(Geo.valid(Double.NaN, 0));
    }

    @Test public void progressOnlyGrowsAndFarTurnedOrRepeatedFixesAreNotAccepted() {
        double[] along = cumulative(NORTH);
        RouteMatcher matcher = new RouteMatcher();
        assertTrue(matcher.update(-8.0625, -34.87, 5, 10, 0, true, 1000, NORTH, along).accepted);
        double progress = matcher.progress;
        assertTrue(progress > 50);
        // A fix slightly south of the previous one leaves progress unchanged, because progress
        // only grows.
        matcher.update(-8.0628, -34.87, 5, 10, 0, true, 2000, NORTH, along);
        assertEquals(progress, matcher.progress, 1e-9);
        // 0.001° of longitude off the line, about 110 m, is too far to accept.
        assertFalse(matcher.update(-8.0615, -34.8690, 5, 10, 0, true, 3000, NORTH, along).accepted);
        // A bearing of 180 opposes the northward route. The same fix heading north at the same
        // time is then accepted, but a second fix at that same time is not.
        assertFalse(matcher.update(-8.0615, -34.87, 5, 10, 180, true, 4000, NORTH, along).accepted);
        assertTrue(matcher.update(-8.0615, -34.87, 5, 10, 0, true, 4000, NORTH, along).accepted);
        assertFalse(matcher.update(-8.0614, -34.87, 5, 10, 0, true, 4000, NORTH, along).accepted);
    }
}
