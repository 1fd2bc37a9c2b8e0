/*
 * Checks the Portuguese wording that GuidancePolicy.instruction builds and the query string that
 * routeOptions produces for a route request.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GuidancePolicyTest {
    @Test public void instructionsFollowTypeThenModifier() {
        // The type decides first, so arrive ignores the left modifier. The street name is appended
        // only when it is non-empty.
        assertEquals("Aproxime-se do ponto final da rota", GuidancePolicy.instruction("arrive", "left", "Rua A", 0));
        assertEquals("Vire à esquerda na Rua A", GuidancePolicy.instruction("turn", "left", "Rua A", 0));
        assertEquals("Mantenha-se levemente à direita", GuidancePolicy.instruction("turn", "slight right", "", 0));
        assertEquals("Na rotatória, pegue a saída 2", GuidancePolicy.instruction("roundabout", "right", null, 2));
        // A uturn modifier overrides even a merge type. An empty modifier on a turn gives the
        // unconfirmed-maneuver warning instead of a direction.
        assertEquals("Faça o retorno indicado na rota, somente se permitido pela sinalização", GuidancePolicy.instruction("merge", "uturn", "", 0));
        assertEquals("Manobra não confirmada. Confira a rota em local seguro", GuidancePolicy.instruction("turn", "", "", 0));
        assertEquals("Continue na via na Av. B", GuidancePolicy.instruction("new name", "straight", "Av. B", 0));
    }

    @Test public void routeOptionsBoundTheRadiusAndSendTheBearingOnlyWhenReliable() {
        // The start radius is bounded: 30 maps to 45, 5 to 25, 100 to 60 and NaN to 37, while the
        // destination radius stays 150. The bearing is sent only when the last argument is true
        // and the second is 10 rather than 1. -90 is wrapped to 270 with a tolerance of 60, and
        // the destination bearing is left empty after the semicolon.
        assertEquals("?alternatives=true&steps=true&overview=full&geometries=geojson&annotations=false&continue_straight=true&radiuses=45;150",
                GuidancePolicy.routeOptions(30, 1, 90, true));
        assertEquals("?alternatives=true&steps=true&overview=full&geometries=geojson&annotations=false&continue_straight=true&radiuses=25;150&bearings=270,60;",
                GuidancePolicy.routeOptions(5, 10, -90, true));
        assertEquals(true, GuidancePolicy.routeOptions(Double.NaN, 10, 90, false).endsWith("radiuses=37;150"));
        assertEquals(true, GuidancePolicy.routeOptions(100, 10, 90, false).endsWith("radiuses=60;150"));
    }
}
