/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.Projection;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    public static CameraUpdate newCameraPosition(CameraPosition position) { return map -> position; }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padded view. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int left, int top, int right, int bottom) {
        return map -> {
            double width = Math.max(1, map.getWidth() - left - right), height = Math.max(1, map.getHeight() - top - bottom);
            double spanX = Math.max(1e-9, Projection.worldX(bounds.east) - Projection.worldX(bounds.west));
            double spanY = Math.max(1e-9, Projection.worldY(bounds.south) - Projection.worldY(bounds.north));
            double zoom = Math.log(Math.min(width / spanX, height / spanY) / Projection.TILE) / Math.log(2);
            double y = (Projection.worldY(bounds.north) + Projection.worldY(bounds.south)) / 2;
            LatLng centre = new LatLng(Projection.latitude(y), (bounds.east + bounds.west) / 2);
            // Builds from a fresh position, so bearing and tilt become 0; MapLibre fits the bounds
            // at the map's current bearing and tilt.
            return new CameraPosition.Builder().target(centre).zoom(zoom)
                    .padding(new double[]{left, top, right, bottom}).build();
        };
    }
}
