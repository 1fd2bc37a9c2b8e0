package br.com.alrevik.gps;

/** Pure rules for following the user on the map: interpolation and zoom. */
public final class FollowPolicy {
    private FollowPolicy() { }

    public static double angleDelta(double current, double target) {
        return MapGesturePolicy.angleDelta(current, target);
    }

    /** Linear interpolation with t clamped to [0, 1]. */
    public static double mix(double from, double to, double t) {
        return from + (to - from) * Geo.clamp(t, 0, 1);
    }

    /** Turns from one heading toward another the shorter way, with t clamped to [0, 1]. */
    public static double heading(double from, double to, double t) {
        return MapGesturePolicy.normalizeHeading(from + angleDelta(from, to) * Geo.clamp(t, 0, 1));
    }

    /** Eases toward the target with a 0.6 s time constant; a non-finite target is taken at once. */
    public static double smoothZoom(double current, double target, double seconds) {
        if (!Double.isFinite(target)) return target;
        if (!Double.isFinite(current) || !Double.isFinite(seconds) || seconds < 0) return target;
        return current + (target - current) * (1 - Math.exp(-seconds / 0.6));
    }

    /**
     * 17.5 standing still, 1 less per 40 km/h down to 15, up to 1 more within 200 m of a maneuver
     * at an intersection, less 0.25 per doubling of the screen density above 1; kept in 4..21.5.
     */
    public static double dynamicZoom(double density, boolean intersection, double speedKmh,
                                     double maneuverDistance) {
        double speed = Double.isFinite(speedKmh) ? Math.max(0, speedKmh) : 0;
        double zoom = Math.max(15, 17.5 - speed / 40);
        if (intersection && Double.isFinite(maneuverDistance) && maneuverDistance >= 0
                && maneuverDistance < 200) zoom += 1 - maneuverDistance / 200;
        if (Double.isFinite(density) && density > 1) zoom -= 0.25 * Math.log(density) / Math.log(2);
        return Geo.clamp(zoom, 4, 21.5);
    }
}
