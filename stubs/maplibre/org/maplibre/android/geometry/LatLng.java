/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.geometry;

public class LatLng {
    private final double latitude, longitude;

    /**
     * Accepts any values; MapLibre's LatLng throws IllegalArgumentException for a NaN latitude or
     * one outside -90 to 90.
     */
    public LatLng(double latitude, double longitude) { this.latitude = latitude; this.longitude = longitude; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    @Override public String toString() { return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]"; }
}
