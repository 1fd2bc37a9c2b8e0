/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target; public final double zoom, tilt, bearing; public final double[] padding;

    CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target; this.zoom = zoom; this.tilt = tilt; this.bearing = bearing; this.padding = padding;
    }

    public static final class Builder {
        private LatLng target; private double zoom, tilt, bearing; private double[] padding = new double[4];

        public Builder() { }
        public Builder(CameraPosition previous) {
            if (previous != null) { target = previous.target; zoom = previous.zoom; tilt = previous.tilt; bearing = previous.bearing; padding = previous.padding; }
        }
        public Builder target(LatLng value) { target = value; return this; }
        public Builder zoom(double value) { zoom = value; return this; }
        public Builder tilt(double value) { tilt = value; return this; }
        /**
         * Keeps the bearing as given, unlike MapLibre's builder, which wraps it into 0 to 360
         * degrees.
         */
        public Builder bearing(double value) { bearing = value; return this; }
        public Builder padding(double[] value) { padding = value.clone(); return this; }
        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing, padding); }
    }
}
