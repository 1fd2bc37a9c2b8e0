/*
 * Checks DestinationHistory's pure helpers. A record must come back unchanged after encode and
 * decode, even when the separator appears inside its fields, and malformed records must decode to
 * null. push, remove and replace must return lists with no near-duplicates, no blank entries and
 * no lost ids.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DestinationHistoryTest {
    /**
     * Builds an item where only id, name and latitude vary. Longitude, time 1000 and the empty
     * tags are shared, so nearness between two items depends on latitude alone.
     */
    static DestinationHistory.Item item(String id, String name, double lat) {
        return new DestinationHistory.Item(id, name, lat, -34.87, "", "", "", 1000, 0, 0);
    }

    @Test public void recordsRoundTripAndBadOnesAreRefused() {
        DestinationHistory.Item original = new DestinationHistory.Item("a|b", "Casa | trabalho", -8.05, -34.87, "favorito", "", "", 1234, 2500.5, 0);
        DestinationHistory.Item back = DestinationHistory.decode(DestinationHistory.encode(original));
        assertEquals("a|b", back.id); assertEquals("Casa | trabalho", back.name); assertEquals("favorito", back.tag);
        assertEquals(1234, back.when); assertEquals(2500.5, back.distance, 0);
        assertEquals("Praça", DestinationHistory.decode("Pra%C3%A7a|-8.06|-34.88").name);
        // A latitude of 95 is out of range, so this record is refused. So is a record with an
        // empty name, and one with four fields and non-numeric coordinates.
        assertNull(DestinationHistory.decode("Casa|95|-34.88"));
        assertNull(DestinationHistory.decode("|-8.06|-34.88"));
        assertNull(DestinationHistory.decode("a|b|c|d"));
    }

    @Test public void pushRemoveAndReplaceKeepTheListClean() {
        List<DestinationHistory.Item> list = Arrays.asList(item("1", "A", -8.00), item("2", "B", -8.01), item("3", "C", -8.02));
        // The pushed item lies almost on top of B, so it replaces B at the front instead of
        // sitting beside it. With a cap of 3 the result is B perto, A, C.
        List<DestinationHistory.Item> pushed = DestinationHistory.push(list, item("4", "B perto", -8.01000001), 3);
        assertEquals(Arrays.asList("B perto", "A", "C"), pushed.stream().map(i -> i.name).collect(java.util.stream.Collectors.toList()));
        // A cap of 2 trims the result to two entries, and a cap of 0 gives an empty list.
        assertEquals(2, DestinationHistory.push(list, item("1", "A de novo", -9), 2).size());
        assertEquals(0, DestinationHistory.push(list, item("5", "E", -8), 0).size());
        // Removal matches by id, so id 1 is dropped even though its name differs. The blank-named
        // entry is dropped as well, leaving only C.
        List<DestinationHistory.Item> left = DestinationHistory.remove(Arrays.asList(item("1", "A", -8), item("2", " ", -8.1), item("3", "C", -8.2)), item("1", "x", -7));
        assertEquals(1, left.size()); assertEquals("C", left.get(0).name);
        // replace finds the item by id and keeps its position and id while taking the new name.
        List<DestinationHistory.Item> renamed = DestinationHistory.replace(list, list.get(1).withName("Escritório"));
        assertEquals("Escritório", renamed.get(1).name); assertEquals("2", renamed.get(1).id);
    }
}
