/*
 * Builds the remaining-trip text shown during a trip, or an empty string whenever the fix,
 * accuracy or route numbers cannot be trusted.
 */
package br.com.alrevik.gps;

import java.util.Locale;

/** Pure presentation policy for trip progress. */
public final class TripDisplayPolicy {
    private TripDisplayPolicy() {}

    public static String summary(boolean active, double accuracyMeters, boolean hasFix,
            boolean guidanceActive, boolean gpsStale, double totalM,
            double durationS, double traveledM) {
        // Returns "" unless accuracy is within 0–25 m, the fix is current, total and duration are
        // positive and finite, and traveled lies between 0 and total.
        return active && Double.isFinite(accuracyMeters) && accuracyMeters >= 0
                && accuracyMeters <= 25.0
                && hasFix && !gpsStale && valid(totalM) && valid(durationS)
                && Double.isFinite(traveledM) && traveledM >= 0
                && traveledM <= totalM
                ? remaining(totalM, durationS, traveledM, guidanceActive) : "";
    }

    private static boolean valid(double value) {
        return Double.isFinite(value) && value > 0;
    }

    private static String remaining(double totalM, double durationS,
            double traveledM, boolean guidanceActive) {
        double left = Math.max(0, totalM - traveledM);
        String km = distance(left);
        if (guidanceActive) return km;
        // Scales the route duration by the remaining fraction, with a minimum of 1 minute. For
        // example, total 10,000 m, 1,200 s and 4,000 m traveled leave 6,000 m and 12 min.
        long min = Math.max(1, Math.round(durationS * (left / totalM) / 60));
        return km + " · " + min + " min · estimativa sem trânsito";
    }

    private static String distance(double meters) {
        // Below 1 km, meters round to tens, so 994 becomes "990 m". Otherwise one decimal with a
        // US dot is used, so 1,234 becomes "1.2 km". 996 rounds up to "1000 m".
        return meters >= 1000 ? String.format(Locale.US, "%.1f km", meters / 1000)
                : Math.max(0, Math.round(meters / 10) * 10) + " m";
    }
}
