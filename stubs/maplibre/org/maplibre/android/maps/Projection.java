/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

/** Web Mercator with 512 px tiles around the padded view centre, turned by the camera bearing. */
public class Projection {
    public static final double TILE = 512;
    private final MapLibreMap map;

    Projection(MapLibreMap map) { this.map = map; }

    public static double worldX(double longitude) { return (longitude + 180) / 360; }
    public static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
    public static double latitude(double worldY) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY)))); }

    private double scale(CameraPosition camera) { return TILE * Math.pow(2, camera.zoom); }
    private double[] centre(CameraPosition camera) {
        double[] p = camera.padding == null ? new double[4] : camera.padding;
        return new double[]{(map.getWidth() + p[0] - p[2]) / 2.0, (map.getHeight() + p[1] - p[3]) / 2.0};
    }

    /**
     * Tilt is ignored, as if the camera looked straight down; MapLibre projects through the
     * pitched camera.
     */
    public PointF toScreenLocation(LatLng point) {
        CameraPosition camera = map.getCameraPosition(); double scale = scale(camera); double[] c = centre(camera);
        double dx = (worldX(point.getLongitude()) - worldX(camera.target.getLongitude())) * scale;
        double dy = (worldY(point.getLatitude()) - worldY(camera.target.getLatitude())) * scale;
        double turn = Math.toRadians(-camera.bearing), cos = Math.cos(turn), sin = Math.sin(turn);
        return new PointF((float) (c[0] + dx * cos - dy * sin), (float) (c[1] + dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition(); double scale = scale(camera); double[] c = centre(camera);
        double x = point.x - c[0], y = point.y - c[1];
        double turn = Math.toRadians(camera.bearing), cos = Math.cos(turn), sin = Math.sin(turn);
        double dx = x * cos - y * sin, dy = x * sin + y * cos;
        double longitude = (worldX(camera.target.getLongitude()) + dx / scale) * 360 - 180;
        return new LatLng(latitude(worldY(camera.target.getLatitude()) + dy / scale), longitude);
    }
}
