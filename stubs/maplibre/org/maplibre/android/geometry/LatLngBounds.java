/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.geometry;

public class LatLngBounds {
    public final double north, south, east, west;

    LatLngBounds(double north, double east, double south, double west) {
        this.north = north; this.east = east; this.south = south; this.west = west;
    }

    public static final class Builder {
        private double north = -90, south = 90, east = -180, west = 180; private int count;

        public Builder include(LatLng point) {
            north = Math.max(north, point.getLatitude()); south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude()); west = Math.min(west, point.getLongitude());
            count++; return this;
        }

        public LatLngBounds build() {
            // A single point passes here; MapLibre's builder throws InvalidLatLngBoundsException
            // for fewer than two points.
            if (count < 1) throw new IllegalStateException("Cannot create a LatLngBounds from no points");
            return new LatLngBounds(north, east, south, west);
        }
    }
}
