/*
 * Drives MainActivity's route fetching against the services started by RumoStart.launch. routed()
 * launches the activity, gives it a fix and searches a coordinate destination, and nativeMap()
 * reaches the MapLibre map inside the map view. The tests select a route by its panel row or by
 * tapping its line. They also follow the waiting, stale-reply and failure-with-retry paths.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.robolectric.RobolectricTestRunner;

/** Get up to three routes and choose one. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Launches, gives a fix, submits a coordinate pair as the destination and waits until at least
     * one route has arrived.
     */
    static MainActivity routed() throws Exception {
        MainActivity activity = RumoStart.launch();
        RumoStart.fix(-8.0630, -34.8711, 0, 0);
        activity.query.setText("-8.0476, -34.8770"); activity.searchButton.performClick();
        RumoStart.await(() -> !activity.routes.isEmpty());
        return activity;
    }

    static MapLibreMap nativeMap(MainActivity activity) {
        // The callback stores the map in a one-element array, because a lambda cannot assign a
        // local. Idling lets the callback run before the array is read.
        MapLibreMap[] found = new MapLibreMap[1];
        ((MapView) activity.map.getChildAt(0)).getMapAsync(map -> found[0] = map);
        RumoStart.idle();
        return found[0];
    }

    @Test public void optionsShowOnTheMapAndARowOrARouteLineSelectsOne() throws Exception {
        MainActivity activity = routed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, activity.routes.size());
        MainActivity.Route second = activity.routes.get(1);
        // The row text expected for the second route, built with the same distance and minute
        // helpers and marked with ○.
        String row = "○ " + MainActivity.distance(second.distance) + " · " + MainActivity.minutes(Math.round(second.duration)) + " min · " + second.summary;
        MapLibreMap map = nativeMap(activity);
        // Each of the three alternatives has its own GeoJSON source, rumo-alt-0 to rumo-alt-2,
        // holding exactly one feature.
        for (int i = 0; i < 3; i++)
            assertEquals(1, ((GeoJsonSource) map.getStyle().getSourceAs("rumo-alt-" + i)).querySourceFeatures(null).size());
        RumoStart.click(activity.panel, row);
        assertEquals(1, activity.selected);

        // A point a quarter of the way through the third route's points is projected to screen. A
        // quick down and up there selects route index 2.
        double[] point = activity.routes.get(2).points[activity.routes.get(2).points.length / 4];
        PointF screen = map.getProjection().toScreenLocation(new LatLng(point[0], point[1]));
        long down = SystemClock.uptimeMillis();
        PositionTest.touch(activity.map, MotionEvent.ACTION_DOWN, screen.x, screen.y, down);
        PositionTest.touch(activity.map, MotionEvent.ACTION_UP, screen.x, screen.y, down);
        RumoStart.idle();
        assertEquals(2, activity.selected);
    }

    @Test public void noFixStaleRepliesAndFailuresAreHandled() throws Exception {
        MainActivity activity = RumoStart.launch();
        activity.query.setText("-8.0476, -34.8770"); activity.searchButton.performClick();
        assertEquals("Aguardando localização atual para calcular rotas", activity.status.getText().toString());

        RumoStart.fix(-8.0630, -34.8711, 0, 0);
        // The copy of the last fix gives the hand-made request below a real location.
        Location fix = new Location(activity.last);
        // The activity's generation is 5 but the request is tagged 4. Its reply is therefore stale
        // and dropped, and the route list stays empty.
        activity.generation = 5;
        activity.fetchRoutes(4, -8.0630, -34.8711, fix, -8.0476, -34.8770, new ArrayList<>(), false);
        RumoStart.idle();
        assertTrue(activity.routes.isEmpty());

        // services.fail makes the routing host fail until the property is cleared in finally, so
        // it cannot leak into later code.
        System.setProperty("services.fail", "routing.openstreetmap.de");
        try {
            activity.requestRoutes();
            // Moves the recorded request time 30 s into the past.
            activity.routeAsked -= 30_000;
            RumoStart.await(() -> activity.status.getText().toString().startsWith("Não foi possível calcular a rota"));
            assertTrue(activity.status.getText().toString().endsWith("Nova tentativa em 15 s"));
        } finally { System.clearProperty("services.fail"); }
        // Once the failure is cleared, 15 s of looper time runs the announced retry, which brings
        // the three routes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        RumoStart.await(() -> activity.routes.size() == 3);
    }
}
