/*
 * Runs whole drives under Robolectric. A route is chosen from RoutesTest.routed, a
 * NavigationService is created by hand and bound to the activity, and RumoStart.fix then walks it
 * along the route so the title, instruction, speed limit, radar warning, reroute and arrival can
 * be checked. drive and deliver play the system's part in starting the service. Every start or
 * menu command the activity sends must therefore be followed by deliver before its effect appears.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Drive with guidance, or only follow the route, and the driving menu. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * Reset after every test because this flag is static rather than held by a service instance.
     */
    @After public void stopped() { NavigationService.running = false; }

    /** Plays Android's part: creates the service, delivers the start the activity sent and hands its binder. */
    static NavigationService drive(MainActivity activity, String button) {
        Application app = RuntimeEnvironment.getApplication();
        NavigationService service = Robolectric.buildService(NavigationService.class).create().get();
        // Registers this service's binder for the bind, so the activity connects to this very
        // instance and activity.service can be compared by identity.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NavigationService.class), service.onBind(null));
        // Clicking only sends the start intent; onStartCommand runs when deliver hands it over.
        RumoStart.find(activity.panel, button).performClick();
        deliver(service);
        return service;
    }

    /** Delivers the last start the activity sent (Robolectric also lists the bind intent, which has neither action nor extras). */
    static void deliver(NavigationService service) {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // Steps back from the newest intent past bind intents, which have no action and no extras,
        // to reach the last real start or command.
        int last = started.size() - 1;
        while (started.get(last).getExtras() == null && started.get(last).getAction() == null) last--;
        // Start flags 0 and start id 1 are fixed. RumoStart.idle then lets the work posted to the
        // main thread finish before assertions.
        service.onStartCommand(started.get(last), 0, 1);
        RumoStart.idle();
    }

    /** A route that goes north first, then turns. */
    static MainActivity northFirst() throws Exception {
        // Selects a route whose fourth point shares the first point's longitude within 1e-6
        // degrees, so it heads due north at first. If several routes match, the last one wins.
        MainActivity activity = RoutesTest.routed();
        for (int i = 0; i < activity.routes.size(); i++) {
            double[][] points = activity.routes.get(i).points;
            if (Math.abs(points[3][1] - points[0][1]) < 1e-6) activity.select(i);
        }
        return activity;
    }

    /** Drives along points, one fix a second at the given speed. */
    static void walk(List<double[]> points, float speed) {
        for (int i = 0; i < points.size(); i++) {
            // Each fix's bearing runs from the previous point to the next, clamped at both ends.
            // The first fix uses points 0 to 1, and the last uses the point before it to itself.
            double[] from = points.get(Math.max(0, i - 1)), to = points.get(Math.min(points.size() - 1, i + 1));
            RumoStart.fix(points.get(i)[0], points.get(i)[1], speed, (float) Geo.bearing(from[0], from[1], to[0], to[1]));
        }
    }

    /**
     * Copies points[from] up to, but not including, points[to].
     */
    static List<double[]> part(double[][] points, int from, int to) {
        List<double[]> out = new ArrayList<>();
        for (int i = from; i < to; i++) out.add(points[i]);
        return out;
    }

    @Test public void guidedDrivingShowsInstructionsLimitsRadarRerouteAndArrival() throws Exception {
        MainActivity activity = northFirst();
        NavigationService service = drive(activity, "Guiar");
        double[][] points = service.route.points;
        assertSame(service, activity.service);
        // Starting a guided drive already stores a trip with a positive distance at the front of
        // the trips history.
        assertTrue(activity.history("trips").get(0).distance > 0);

        // Eight points at speed 25 should put a distance in the title and a left-turn instruction
        // in the detail line.
        walk(part(points, 0, 8), 25);
        String early = activity.title.getText().toString();
        assertTrue(early, early.endsWith("km") || early.endsWith(" m"));
        assertTrue(activity.detail.getText().toString().startsWith("Vire à esquerda"));
        // Road ways and cameras load asynchronously. The limit and radar assertions below depend
        // on them, so the test waits for both before walking on.
        RumoStart.await(() -> !service.roadWays.isEmpty() && !service.cameras.isEmpty());
        walk(part(points, 8, 20), 25);
        assertTrue(!early.equals(activity.title.getText().toString()));
        assertEquals("Limite da via: 50 km/h", activity.limit.getText().toString());
        assertTrue(activity.warning.getText().toString(), activity.warning.getText().toString().startsWith("Radar cadastrado a"));
        assertSame(service.cameras, activity.map.cameras);

        double[] here = points[20];
        List<double[]> off = new ArrayList<>();
        // Six fixes at speed 5 creep north 0.00005 degrees each while staying 0.001 degrees of
        // longitude east of point 20. That is roughly 110 m off the route at this latitude.
        for (int i = 0; i < 6; i++) off.add(new double[]{here[0] + i * 0.00005, here[1] + 0.001});
        walk(off, 5);
        // A reroute shows up as a new points array. The extra second of main-looper time lets the
        // map receive that route.
        RumoStart.await(() -> service.route.points != points);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(service.route.points, activity.map.route);

        double[][] next = service.route.points;
        walk(part(next, 0, next.length), 25);
        // Four slow fixes on the last point trigger arrival. Nine more seconds later the service
        // has gone and the title is back to Rumo.
        for (int i = 0; i < 4; i++) RumoStart.fix(next[next.length - 1][0], next[next.length - 1][1], 1, 0);
        assertEquals("Você chegou", activity.title.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(activity.service);
        assertEquals("Rumo", activity.title.getText().toString());
    }

    @Test public void followOnlyAndTheDrivingMenu() throws Exception {
        MainActivity activity = northFirst();
        NavigationService service = drive(activity, "Só acompanhar no mapa");
        // In follow-only mode a fix produces the following title instead of turn instructions.
        RumoStart.fix(-8.0629, -34.8711, 10, 0);
        assertEquals("Acompanhando rota no mapa", activity.title.getText().toString());

        activity.menuButton.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Menu entries used here: 0 toggles sound, 1 opens the step list in a new dialog, and 2
        // ends the drive. Entries 0 and 2 send commands to the service, so each needs deliver.
        assertEquals("Som", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0); deliver(service);
        assertFalse(service.voice);
        activity.menuButton.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AlertDialog steps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(menu, steps);
        assertTrue(steps.getListView().getAdapter().getCount() >= 2);
        activity.menuButton.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); deliver(service);
        assertTrue(service.closed);
        assertNull(activity.service);
        assertEquals("Rumo", activity.title.getText().toString());
    }

    @Test public void guidanceBeginsWhenLocationIsSwitchedOnAfterTheStart() throws Exception {
        MainActivity activity = northFirst();
        ShadowLocationManager location = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // Both providers are off before the start, so the title reports GPS off. Turning GPS on
        // afterwards must be enough for fixes to reach the service and for guidance to begin.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false); location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NavigationService service = drive(activity, "Guiar");
        assertEquals("GPS desativado", activity.title.getText().toString());
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        walk(part(service.route.points, 0, 3), 25);
        assertNotNull(service.location);
        assertTrue(activity.detail.getText().toString().startsWith("Vire à esquerda"));
    }

    @Test public void aStartFarFromTheRouteIsRefused() throws Exception {
        MainActivity activity = northFirst();
        // A fix away from the route makes Guiar show the more-than-100 m refusal in the status and
        // start no service.
        RumoStart.fix(-8.0700, -34.8711, 0, 0);
        RumoStart.find(activity.panel, "Guiar").performClick();
        assertTrue(activity.status.getText().toString().startsWith("Você está a mais de 100 m"));
        assertNull(activity.service);
    }
}
