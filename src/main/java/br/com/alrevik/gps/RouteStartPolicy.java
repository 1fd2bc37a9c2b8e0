/*
 * Decides whether navigation may start in a known mode, requiring a route of at least two points,
 * a snapshot, cached tiles and a start distance between 0 and 100.
 */
package br.com.alrevik.gps;

public final class RouteStartPolicy {
    public static final String GUIDED = "guided";
    public static final String FOLLOW = "follow-map";

    public static boolean allowed(String mode, boolean hasRoute, boolean hasSnapshot,
            boolean hasCachedTiles, int routePoints, double startDistanceMeters) {
        return (GUIDED.equals(mode) || FOLLOW.equals(mode)) && hasRoute && hasSnapshot
                && hasCachedTiles && routePoints >= 2 && Double.isFinite(startDistanceMeters)
                && startDistanceMeters >= 0 && startDistanceMeters <= 100;
    }

    public static boolean sessionMatches(String expected, String current) {
        // A null or empty expected session never matches.
        return expected != null && !expected.isEmpty() && expected.equals(current);
    }

    private RouteStartPolicy() {}
}
