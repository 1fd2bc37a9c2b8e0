/*
 * Checks how RoadSpeed.resolve picks a speed-limit string for one point from the ways near it.
 * Each test builds north-running ways with way() and queries them through at(). The cases vary
 * heading, whether a course is known, oneway, the conditional flag and unit suffixes.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RoadSpeedTest {
    /**
     * Builds a two-point way running due north at the given longitude, from latitude -8.0650 to
     * -8.0600. When lon is -34.8711, the query point at -8.0625 sits at its middle.
     */
    static RoadSpeed.Way way(double lon, String base, String forward, String backward, String oneway) {
        RoadSpeed.Way way = new RoadSpeed.Way();
        way.points = new double[][]{{-8.0650, lon}, {-8.0600, lon}};
        way.base = base; way.forward = forward; way.backward = backward; way.oneway = oneway;
        return way;
    }

    /**
     * Every query is made at the middle of the test ways, with the last argument fixed at 5.
     */
    static String at(List<RoadSpeed.Way> ways, double heading, boolean course) {
        return RoadSpeed.resolve(ways, -8.0625, -34.8711, heading, course, 5);
    }

    @Test public void directionalLimitsFollowTheCourse() {
        List<RoadSpeed.Way> ways = List.of(way(-34.8711, "60", "60", "40", ""));
        assertEquals("60", at(ways, 0, true));
        assertEquals("40", at(ways, 180, true));
        // A heading of 90 crosses the north-south way, so neither the forward nor the backward
        // limit applies and the answer is empty.
        assertEquals("", at(ways, 90, true));
        // Without a course, differing forward and backward limits cannot be chosen, so the answer
        // is empty. A way with only a base limit still gives that limit.
        assertEquals("", at(ways, 0, false));
        assertEquals("50", at(List.of(way(-34.8711, "50", "", "", "")), 0, false));
    }

    @Test public void onewayConditionalMphAndAmbiguityAreHandled() {
        assertEquals("", at(List.of(way(-34.8711, "60", "", "", "yes")), 180, true));
        assertEquals("60", at(List.of(way(-34.8711, "60", "", "", "yes")), 0, true));
        assertEquals("", at(List.of(way(-34.8711, "60", "", "", "-1")), 0, true));
        // A limit in mph is converted to km/h: 30 mph is about 48.28 km/h, given as 48.
        assertEquals("48", at(List.of(way(-34.8711, "30 mph", "", "", "")), 0, true));
        RoadSpeed.Way conditional = way(-34.8711, "60", "", "", ""); conditional.conditional = true;
        assertEquals("", at(List.of(conditional), 0, true));
        // Two ways about 2 m apart (0.00002° of longitude) with different limits give an empty
        // answer, while equal limits agree.
        assertEquals("", at(Arrays.asList(way(-34.8711, "60", "", "", ""), way(-34.87112, "40", "", "", "")), 0, true));
        assertEquals("60", at(Arrays.asList(way(-34.8711, "60", "", "", ""), way(-34.87112, "60", "", "", "")), 0, true));
        // A way 0.0009° of longitude east, about 99 m at this latitude, is out of reach, so
        // nothing is found.
        assertEquals("", at(List.of(way(-34.8720, "60", "", "", "")), 0, true));
    }
}
