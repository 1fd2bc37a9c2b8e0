/*
 * Shared harness for the app's Robolectric tests, plus a smoke test of the first screen. launch()
 * must come first in every test: it starts Services, grants location and notification permissions,
 * sets up MainActivity and keeps its controller. fix() feeds GPS locations through the shadow
 * LocationManager. idle() and await() run the main looper, and await also gives background threads
 * real time. find(), click() and screen() walk the view tree by visible text.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import outside.Services;

/**
 * The app's start: starts the outside services' stand-in, plays the host's part (permissions, GPS
 * fixes, the main looper), launches MainActivity, prints what the screen shows and writes target/rumo-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RumoStart {
    /**
     * Static so that tests can pause the launched activity after launch returns; each launch
     * replaces it.
     */
    static ActivityController<MainActivity> controller;

    /**
     * Services start and permissions are granted before setup, so the activity finds both in place
     * when it is created.
     */
    static MainActivity launch() throws Exception {
        Services.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // setup() takes the activity through create, start, resume and visible; idling then runs
        // whatever it posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A GPS fix as the device gives it, a second after the last, fresh on the elapsed-realtime clock. */
    static void fix(double lat, double lon, float speed, float bearing) {
        // Advancing the looper clock one second before building the location is what puts each fix
        // a second after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat); location.setLongitude(lon); location.setAccuracy(5);
        location.setSpeed(speed); location.setBearing(bearing);
        // Wall time and elapsed-realtime nanos are both taken now, so a freshness check on either
        // clock sees the fix as current.
        location.setTime(System.currentTimeMillis()); location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The shadow manager hands the location to registered listeners, and idling runs their
        // callbacks.
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Lets background work post back, idling the main looper, until done holds (10 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make up the limit. Real sleeping lets background threads progress,
        // and each idle runs what they posted; the final assert fails while the condition is still
        // false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks the shown view whose text is given. */
    static void click(View view, String text) {
        View found = find(view, text);
        // The failure message is "sem " followed by the text that was not found.
        assertTrue("sem " + text, found != null);
        found.performClick(); idle();
    }

    /**
     * Depth-first search that returns the first visible TextView whose text matches exactly; a
     * hidden view hides its whole subtree.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The same walk as find, collecting the text of every visible, non-empty TextView, one per
     * line, in tree order.
     */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(screen(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test public void start() throws Exception {
        MainActivity activity = launch();
        fix(-8.0630, -34.8711, 0, 0);
        // An empty mapError means the map came up without error. The fix must reach the map's user
        // position and leave it following.
        assertEquals("", activity.map.mapError);
        assertEquals(-8.0630, activity.map.userLat, 1e-9);
        assertTrue(activity.map.following);
        assertTrue(activity.search.isShown() && activity.panel.isShown() && activity.menuButton.isShown());
        View root = activity.getWindow().getDecorView();
        System.out.println("Tela do Rumo:\n" + screen(root));
        // Draws the decor view into a bitmap of its own size, which relies on the native graphics
        // mode set on the class.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/rumo-start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
