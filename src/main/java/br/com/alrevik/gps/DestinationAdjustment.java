/*
 * Keeps the original destination and an optional replacement candidate. The candidate starts as
 * NaN, so hasSelection is false until select receives a finite point within ±90 latitude and ±180
 * longitude. An invalid select leaves the previous candidate in place.
 */
package br.com.alrevik.gps;

/** Candidato de ajuste de destino com origem, presença confirmada e validação explícitas. */
final class DestinationAdjustment {
    final double originalLat;
    final double originalLon;
    private double candidateLat = Double.NaN;
    private double candidateLon = Double.NaN;

    DestinationAdjustment(double originalLat, double originalLon) {
        this.originalLat = originalLat;
        this.originalLon = originalLon;
    }

    void select(double latitude, double longitude) {
        if (valid(latitude, longitude)) {
            candidateLat = latitude;
            candidateLon = longitude;
        }
    }

    /**
     * latitude() and longitude() return NaN while nothing is selected.
     */
    boolean hasSelection() { return valid(candidateLat, candidateLon); }
    double latitude() { return candidateLat; }
    double longitude() { return candidateLon; }

    static boolean valid(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }
}
