/*
 * Static rules that decide what the navigation map shows: whether a GPS accuracy circle is drawn
 * and its radius, where the position marker is anchored, which zoom to request, and whether a
 * street name is fit to display. The zoom rule passes the maneuver distance to
 * FollowPolicy.dynamicZoom only when adaptive maneuver zoom applies, and passes positive infinity
 * otherwise.
 */
package br.com.alrevik.gps;

public final class VisualMapPolicy {
    private static final double IMPRECISE_METERS = 20;

    private VisualMapPolicy() {}

    public static boolean showAccuracy(double accuracy) {
        // NaN and infinite readings are rejected; 20 m is not enough (20 → false), while 25 →
        // true.
        return Double.isFinite(accuracy) && accuracy > IMPRECISE_METERS;
    }

    public static double accuracyMeters(double accuracy) {
        // A radius of 0 stands for "no circle", so callers get a single value to draw.
        return showAccuracy(accuracy) ? accuracy : 0;
    }

    public static double markerAnchor(boolean followBearing) {
        return followBearing ? 0.70 : 0.50;
    }

    public static boolean adaptiveManeuverZoom(
            boolean intersection,
            boolean reliableGuidance,
            double distance) {
        // All four must hold; a negative, NaN or infinite distance turns adaptive zoom off even at
        // a reliable intersection.
        return intersection && reliableGuidance && Double.isFinite(distance) && distance >= 0;
    }

    public static double zoom(
            float density,
            boolean intersection,
            double speedKmh,
            double maneuverDistance,
            boolean reliableGuidance) {
        // When adaptive zoom does not apply, positive infinity replaces the real maneuver
        // distance, e.g. intersection false with 40 m left still passes infinity.
        return FollowPolicy.dynamicZoom(
                density,
                intersection,
                speedKmh,
                adaptiveManeuverZoom(
                        intersection,
                        reliableGuidance,
                        maneuverDistance) ? maneuverDistance : Double.POSITIVE_INFINITY);
    }

    public static boolean usableStreet(String value) {
        if (value == null) return false;
        String text = value.trim();
        // The name is trimmed first and must be 1 to 80 characters; the placeholders "unknown" and
        // "desconhecida" are rejected in any letter case.
        return text.length() > 0
                && text.length() <= 80
                && !"unknown".equalsIgnoreCase(text)
                && !"desconhecida".equalsIgnoreCase(text);
    }

    public static boolean showStreetContext(
            boolean followView,
            String movingLookupStreet,
            String destinationStreet) {
        // Outside follow view nothing is shown; inside it, one usable street name, either moving
        // or destination, is enough.
        return followView
                && (usableStreet(movingLookupStreet) || usableStreet(destinationStreet));
    }
}
