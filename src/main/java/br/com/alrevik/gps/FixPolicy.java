package br.com.alrevik.gps;

/** Pure rules on a single GPS fix: freshness, usable speed and usable course. */
public final class FixPolicy {
    public static final long MAX_AGE_NANOS = 10_000_000_000L;

    private FixPolicy() { }

    /**
     * A fix is fresh with a valid position, a known finite non-negative accuracy and an age from 0
     * to 10 s on the elapsed-realtime clock.
     */
    public static boolean fresh(double lat, double lon, boolean hasAccuracy, double accuracy,
                                long fixElapsedNanos, long nowElapsedNanos) {
        long age = nowElapsedNanos - fixElapsedNanos;
        return Geo.valid(lat, lon) && hasAccuracy && Double.isFinite(accuracy) && accuracy >= 0
                && age >= 0 && age <= MAX_AGE_NANOS;
    }

    /** Speed in m/s when reported, finite and not negative; 0 otherwise. */
    public static double speed(boolean hasSpeed, double speed) {
        return hasSpeed && Double.isFinite(speed) && speed >= 0 ? speed : 0;
    }

    /** The bearing is a usable course from 1.5 m/s and 20 m accuracy, bearing in [0, 360). */
    public static boolean heading(boolean hasBearing, double bearing, double speed, double accuracy) {
        return hasBearing && Double.isFinite(bearing) && bearing >= 0 && bearing < 360
                && Double.isFinite(speed) && speed >= 1.5 && Double.isFinite(accuracy) && accuracy <= 20;
    }
}
