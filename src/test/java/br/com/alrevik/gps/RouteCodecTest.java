/*
 * Exercises RouteCodec: osrm() builds an OSRM-shaped reply with depart, turn and arrive steps
 * whose geometries meet end to start. parseRoute turns that reply into a MainActivity.Route, and
 * encode then decode round-trips the route through JSON text. Each rejection test takes a valid
 * reply or stored route and breaks exactly one thing: a gap between steps, a maneuver off the
 * line, a missing arrival, a repeated point, a step out of order or a zero distance.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RouteCodecTest {
    /** An OSRM route going north 0.002° then east 0.002°, with depart, turn and arrive steps. */
    static JSONObject osrm(double turnLat) throws Exception {
        // Coordinates are [lon, lat] pairs. The first step's line ends where the second starts
        // only when turnLat is -8.058; any other value leaves a gap.
        JSONArray first = new JSONArray().put(new JSONArray().put(-34.87).put(-8.06)).put(new JSONArray().put(-34.87).put(-8.059)).put(new JSONArray().put(-34.87).put(-8.058));
        JSONArray second = new JSONArray().put(new JSONArray().put(-34.87).put(turnLat)).put(new JSONArray().put(-34.868).put(-8.058));
        // The arrive step's geometry is one point repeated, so it adds no new point to the route.
        JSONArray end = new JSONArray().put(new JSONArray().put(-34.868).put(-8.058)).put(new JSONArray().put(-34.868).put(-8.058));
        JSONArray steps = new JSONArray()
                .put(step("depart", "", "Rua A", -8.06, -34.87, first))
                .put(step("turn", "right", "Rua B", turnLat, -34.87, second))
                .put(step("arrive", "", "Rua B", -8.058, -34.868, end));
        // The declared 442 m matches the two legs: 0.002° of latitude is about 222 m, and 0.002°
        // of longitude at this latitude is about 220 m.
        return new JSONObject().put("distance", 442).put("duration", 40)
                .put("legs", new JSONArray().put(new JSONObject().put("summary", "Rua A, Rua B").put("steps", steps)));
    }

    static JSONObject step(String type, String modifier, String name, double lat, double lon, JSONArray coordinates) throws Exception {
        return new JSONObject().put("name", name).put("geometry", new JSONObject().put("coordinates", coordinates))
                .put("maneuver", new JSONObject().put("type", type).put("modifier", modifier).put("location", new JSONArray().put(lon).put(lat)));
    }

    @Test public void parseReadsLonLatStepsAndDistancesAlong() throws Exception {
        MainActivity.Route route = RouteCodec.parseRoute(osrm(-8.058));
        // Shared step ends are merged: three points come from the first step, one new point from
        // the second and none from the arrive step, giving 4. Points are stored as [lat, lon], as
        // points[1][0] being -8.059 shows.
        assertEquals(4, route.points.length);
        assertEquals(-8.059, route.points[1][0], 1e-9);
        assertEquals(3, route.steps.size());
        assertEquals("Vire à direita na Rua B", route.steps.get(1).instruction);
        // A step's along is the cumulative distance at its maneuver point; for the turn that is
        // the third route point, index 2.
        assertEquals(route.cumulative[2], route.steps.get(1).along, 1e-9);
        assertEquals("Rua A, Rua B", route.summary);
    }

    @Test public void parseRejectsGapsManeuversOffTheLineAndAMissingArrival() throws Exception {
        // A turnLat of -8.0575 leaves 0.0005° of latitude, about 55 m, between the end of the
        // first step and the start of the second.
        assertThrows(Exception.class, () -> RouteCodec.parseRoute(osrm(-8.0575)));
        JSONObject offLine = osrm(-8.058);
        // Moving the turn's maneuver 0.0001° of longitude east, about 11 m, puts it off the route
        // line.
        offLine.getJSONArray("legs").getJSONObject(0).getJSONArray("steps").getJSONObject(1).getJSONObject("maneuver").put("location", new JSONArray().put(-34.8701).put(-8.058));
        assertThrows(Exception.class, () -> RouteCodec.parseRoute(offLine));
        JSONObject noArrival = osrm(-8.058);
        // Removing the third step leaves the route without an arrive maneuver.
        noArrival.getJSONArray("legs").getJSONObject(0).getJSONArray("steps").remove(2);
        assertThrows(Exception.class, () -> RouteCodec.parseRoute(noArrival));
    }

    @Test public void encodeAndDecodeKeepTheRouteAndDecodeRejectsBrokenOnes() throws Exception {
        MainActivity.Route route = RouteCodec.parseRoute(osrm(-8.058));
        JSONObject stored = RouteCodec.encode(route, "Casa", -8.058, -34.868, true);
        // The stored object is turned into text and parsed again, so the check covers the
        // serialized form and not just the in-memory object.
        MainActivity.Route back = RouteCodec.decode(new JSONObject(stored.toString()));
        assertEquals(route.points.length, back.points.length);
        assertEquals(route.cumulative[3], back.cumulative[3], 1e-6);
        assertEquals(route.steps.get(1).instruction, back.steps.get(1).instruction);

        JSONObject repeated = new JSONObject(stored.toString());
        // Copying point 1 over point 2 makes two consecutive equal points, which decode must
        // refuse.
        repeated.getJSONArray("points").put(2, repeated.getJSONArray("points").get(1));
        assertThrows(Exception.class, () -> RouteCodec.decode(repeated));
        JSONObject unordered = new JSONObject(stored.toString());
        // An along of 500 m lies past the roughly 442 m route, so the second step no longer comes
        // before the arrive step.
        unordered.getJSONArray("steps").getJSONObject(1).put("along", 500);
        assertThrows(Exception.class, () -> RouteCodec.decode(unordered));
        // A stored total distance of zero is refused.
        JSONObject noDistance = new JSONObject(stored.toString()).put("distance", 0);
        assertThrows(Exception.class, () -> RouteCodec.decode(noDistance));
    }
}
