/*
 * Picks the route with the smallest distance, breaking ties by the shorter duration. Routes are
 * skipped when their distance or duration is non-finite or not positive, when they have fewer than
 * two points, or when Geo.valid rejects any point.
 */
package br.com.alrevik.gps;

import java.util.List;

/** Seleciona a rota válida mais curta entre as alternativas. */
public final class AutomaticRoutePolicy {
    private AutomaticRoutePolicy() {
    }

    public static MainActivity.Route shortest(List<MainActivity.Route> alternatives) {
        if (alternatives == null) return null;
        MainActivity.Route shortest = null;
        for (MainActivity.Route route : alternatives) {
            if (route == null || !Double.isFinite(route.distance) || route.distance <= 0.0
                    || !Double.isFinite(route.duration) || route.duration <= 0.0
                    || route.points == null || route.points.length < 2) continue;
            boolean valid = true;
            for (double[] point : route.points) {
                if (point == null || point.length < 2 || !Geo.valid(point[0], point[1])) {
                    valid = false;
                    break;
                }
            }
            if (!valid) continue;
            // Desempate pela menor duração quando as distâncias são iguais.
            if (shortest == null || route.distance < shortest.distance
                    || (route.distance == shortest.distance
                    && route.duration < shortest.duration)) {
                shortest = route;
            }
        }
        // Returns null when the list is null, empty or holds no valid route. Routes that tie on
        // both distance and duration keep the earlier one.
        return shortest;
    }
}
