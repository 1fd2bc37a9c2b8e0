/*
 * Checks AddressQuery's text handling. The cases cover splitting a house number from a street,
 * normalising accents and punctuation, and accepting "lat, lon" coordinates only with dot decimals
 * and in range. They also cover street-match scores and a search box reaching 80 km each way
 * around a point.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AddressQueryTest {
    @Test public void numbersAreSplitFromTheStreet() {
        assertEquals("120", AddressQuery.number("Rua A, 120"));
        assertEquals("45b", AddressQuery.number("Av. Norte nº 45b"));
        // A number inside the street name, as in "7 de Setembro", is not taken as the house
        // number.
        assertEquals("", AddressQuery.number("Rua 7 de Setembro"));
        // The number is dropped while later parts such as the district stay, and leading spaces
        // are trimmed.
        assertEquals("Rua A, Centro", AddressQuery.streetQuery("Rua A, 120, Centro"));
        assertEquals("Rua A", AddressQuery.streetQuery("  Rua A, 120"));
        assertEquals("sao paulo sp", AddressQuery.normalize("São Paulo-SP"));
    }

    @Test public void coordinatesNeedDotDecimalsWithinTheMap() {
        AddressQuery.Coordinate coordinate = AddressQuery.coordinate(" -8.0476 , -34.877 ");
        assertEquals(-8.0476, coordinate.lat, 0); assertEquals(-34.877, coordinate.lon, 0);
        // Comma decimals are refused by coordinate but still flagged by coordinateLike, and a
        // latitude of 86 is out of range.
        assertNull(AddressQuery.coordinate("-8,0476 -34,877"));
        assertNull(AddressQuery.coordinate("86, 10"));
        assertTrue(AddressQuery.coordinateLike("-8,0476 -34,877"));
        assertFalse(AddressQuery.coordinateLike("Rua A, 12"));
        assertEquals("Coordenadas · -8.047600, -34.877000", AddressQuery.coordinateLabel(coordinate));
    }

    @Test public void matchRanksExactStreetsFirstAndTheBoxFollowsLatitude() {
        assertEquals(1.25, AddressQuery.match("Rua da Aurora, 10", "Rua da Aurora", "Recife"), 0);
        assertEquals(0.5, AddressQuery.match("Rua Aurora Velha", "Rua da Aurora", "Recife"), 0);
        assertEquals(1.0, AddressQuery.match("Rua da", "Travessa", ""), 0);
        String[] box = AddressQuery.bbox(-8, -34.9).split(",");
        // Index 1 is the south edge: 80 km over 111.32 km per degree is about 0.7187°. Index 2 is
        // the east edge, widened by 1/cos(-8°) to about 0.7257°.
        assertEquals(-8 - 80 / 111.32, Double.parseDouble(box[1]), 1e-9);
        assertEquals(-34.9 + 80 / (111.32 * Math.cos(Math.toRadians(-8))), Double.parseDouble(box[2]), 1e-9);
        String[] polar = AddressQuery.bbox(85, 179.9).split(",");
        // At 85° the test expects a cosine of 0.10, not cos 85° (about 0.087), so the longitude
        // span is about 7.19°. The east and north edges are clamped to 180 and 85.
        assertEquals(179.9 - 80 / (111.32 * 0.10), Double.parseDouble(polar[0]), 1e-9);
        assertEquals("180.0", polar[2]); assertEquals("85.0", polar[3]);
    }
}
