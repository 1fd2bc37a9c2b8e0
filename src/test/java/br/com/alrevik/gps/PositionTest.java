/*
 * Checks that fixes move the user marker, and also the map centre while following. A drag must
 * stop following for a few seconds, and fixes must still arrive when location is turned on after
 * launch. touch and drag send raw MotionEvents straight to the map view.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** See where I am. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    static void touch(View view, int action, float x, float y, long down) {
        // All events of one gesture share the down time. recycle hands the event back once it has
        // been dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event); event.recycle();
    }

    static void drag(View view) {
        long down = SystemClock.uptimeMillis();
        // The finger moves 110 pixels down in two steps, from 150 to 260, which must count as a
        // drag and stop following.
        touch(view, MotionEvent.ACTION_DOWN, 100, 150, down);
        touch(view, MotionEvent.ACTION_MOVE, 100, 200, down);
        touch(view, MotionEvent.ACTION_MOVE, 100, 260, down);
        touch(view, MotionEvent.ACTION_UP, 100, 260, down);
    }

    @Test public void fixesMoveTheMapAndATouchPausesFollowingForFiveSeconds() throws Exception {
        MainActivity activity = RumoStart.launch();
        RumoStart.fix(-8.0630, -34.8711, 0, 0);
        assertEquals(-8.0630, activity.map.userLat, 1e-9);
        assertEquals(-8.0630, activity.map.latitude, 1e-6);
        assertTrue(activity.map.following);
        assertEquals("Limite da via: 60 km/h", activity.limit.getText().toString());

        drag(activity.map);
        assertFalse(activity.map.following);
        RumoStart.fix(-8.0600, -34.8711, 10, 0);
        assertEquals(-8.0600, activity.map.userLat, 1e-9);
        // While not following, the marker moves to the fix but the map centre stays at least 1e-4
        // degrees away from it.
        assertNotEquals(-8.0600, activity.map.latitude, 1e-4);

        // Six seconds covers the five-second pause, after which following resumes and the centre
        // moves to the latest fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(activity.map.following);
        assertEquals(-8.0600, activity.map.latitude, 1e-6);
    }

    @Test public void fixesArriveWhenLocationIsSwitchedOnAfterTheStart() throws Exception {
        ShadowLocationManager location = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // Both providers are off at launch. Enabling only GPS afterwards must be enough for fixes
        // to reach the map without a relaunch.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false); location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = RumoStart.launch();
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RumoStart.fix(-8.0630, -34.8711, 0, 0);
        assertEquals(-8.0630, activity.map.userLat, 1e-9);
    }
}
