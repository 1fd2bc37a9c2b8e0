/*
 * Covers choosing a destination. search() launches with a fix and submits a query, and the first
 * tests follow the answer to a street (ranked suggestions), coordinates, empty or invalid input,
 * no result, and a failing geocoder. longPress() plays a held touch on the map. The last test uses
 * it to set a destination, then propose, accept or cancel another.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search a destination, or choose it on the map. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Returns right after submitting, so address answers may still be in flight; callers wait for
     * them with await.
     */
    static MainActivity search(String text) throws Exception {
        MainActivity activity = RumoStart.launch();
        RumoStart.fix(-8.0630, -34.8711, 0, 0);
        activity.query.setText(text); activity.searchButton.performClick();
        return activity;
    }

    @Test public void aStreetGivesRankedSuggestionsAndTheChoiceIsTheDestination() throws Exception {
        MainActivity activity = search("Rua da Aurora, 120");
        RumoStart.await(() -> activity.suggestions.getChildCount() > 0);
        // The street query gives three suggestions, with the exact street name first and a place
        // whose name only contains it last.
        assertEquals(3, activity.suggestions.getChildCount());
        assertTrue(((TextView) activity.suggestions.getChildAt(0)).getText().toString().startsWith("Rua da Aurora\nRua da Aurora, Boa Vista"));
        assertTrue(((TextView) activity.suggestions.getChildAt(2)).getText().toString().startsWith("Cais da Rua da Aurora"));
        activity.suggestions.getChildAt(0).performClick();
        // Choosing a suggestion clears the list, makes it the destination with its pin, and puts
        // it first in the destinations history.
        assertEquals(0, activity.suggestions.getChildCount());
        assertEquals(-8.0592, activity.destLat, 1e-9); assertEquals(-34.8786, activity.map.pinLon, 1e-9);
        assertEquals("Rua da Aurora", activity.history("destinations").get(0).name);
    }

    @Test public void coordinatesEmptyTextAndFailuresEachGiveTheirAnswer() throws Exception {
        MainActivity activity = search("-8.0476, -34.8770");
        // Coordinates are taken on the spot, with no search, and named with six decimals each.
        assertEquals(-8.0476, activity.destLat, 1e-9); assertEquals("Coordenadas · -8.047600, -34.877000", activity.destName);
        activity.query.setText(""); activity.searchButton.performClick();
        assertEquals("Digite um endereço ou coordenadas", activity.status.getText().toString());
        // A latitude of 95 is beyond ±90, so the pair is refused.
        activity.query.setText("95.0, -34.8"); activity.searchButton.performClick();
        assertTrue(activity.status.getText().toString().startsWith("Coordenadas inválidas"));
        // "12,5 x" is not a coordinate pair, so it goes to address search, which finds nothing.
        activity.query.setText("12,5 x"); activity.searchButton.performClick();
        RumoStart.await(() -> activity.status.getText().toString().equals("Nenhum endereço encontrado"));
        // A failing Nominatim host turns the search into an error message; clearing the property
        // in finally keeps the failure out of other tests.
        System.setProperty("services.fail", "nominatim.openstreetmap.org");
        try {
            activity.query.setText("Rua do Sol"); activity.searchButton.performClick();
            RumoStart.await(() -> activity.status.getText().toString().startsWith("Não foi possível buscar"));
        } finally { System.clearProperty("services.fail"); }
    }

    /**
     * Down, then one second of looper time, then up at the same spot: a press held long enough to
     * count as long.
     */
    static void longPress(MainActivity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        PositionTest.touch(activity.map, MotionEvent.ACTION_DOWN, x, y, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PositionTest.touch(activity.map, MotionEvent.ACTION_UP, x, y, down);
        RumoStart.idle();
    }

    @Test public void aLongPressSetsTheDestinationAndALaterOneProposesAnother() throws Exception {
        MainActivity activity = RumoStart.launch();
        longPress(activity, 100, 100);
        double lat = activity.destLat, lon = activity.destLon;
        // The first long press sets a valid destination directly and pins it there.
        assertTrue(Geo.valid(lat, lon)); assertEquals(lat, activity.map.pinLat, 0);
        longPress(activity, 150, 200);
        // With a destination already set, a later long press only moves the pin as a proposal, and
        // destLat stays the same.
        assertEquals(lat, activity.destLat, 0); assertTrue(activity.map.pinLat != lat);
        double proposed = activity.map.pinLat;
        RumoStart.click(activity.panel, "Usar este ponto");
        // Accepting the proposal makes it the destination and clears adjustment.
        assertEquals(proposed, activity.destLat, 0); assertNull(activity.adjustment);
        longPress(activity, 50, 50);
        // Cancelling a later proposal keeps the destination and moves the pin back onto it.
        RumoStart.click(activity.panel, "Cancelar");
        assertEquals(proposed, activity.destLat, 0); assertEquals(proposed, activity.map.pinLat, 0);
    }
}
