/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/** Keeps the camera and the style; draws nothing. Camera moves take effect at once. */
public final class MapLibreMap {
    public interface OnMapClickListener { boolean onMapClick(LatLng point); }
    public interface OnMapLongClickListener { boolean onMapLongClick(LatLng point); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1, REASON_DEVELOPER_ANIMATION = 2, REASON_API_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }

    private final MapView view; private final MapLibreMapOptions options;
    private final UiSettings uiSettings = new UiSettings(); private final Projection projection = new Projection(this);
    private final List<OnMapClickListener> clicks = new ArrayList<>();
    private final List<OnMapLongClickListener> longClicks = new ArrayList<>();
    private final List<OnCameraMoveListener> moves = new ArrayList<>();
    private final List<OnCameraMoveStartedListener> starts = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private Style style;

    MapLibreMap(MapView view, MapLibreMapOptions options) { this.view = view; this.options = options; }

    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return projection; }
    public CameraPosition getCameraPosition() { return camera; }
    public Style getStyle() { return style; }
    public int getWidth() { return view.getWidth(); }
    public int getHeight() { return view.getHeight(); }
    public void addOnMapClickListener(OnMapClickListener listener) { clicks.add(listener); }
    public void addOnMapLongClickListener(OnMapLongClickListener listener) { longClicks.add(listener); }
    public void addOnCameraMoveListener(OnCameraMoveListener listener) { moves.add(listener); }
    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { starts.add(listener); }

    public void moveCamera(CameraUpdate update) { move(update.getCameraPosition(this), OnCameraMoveStartedListener.REASON_API_ANIMATION); }
    /**
     * The duration is ignored and the camera jumps at once, as in animateCamera below; MapLibre
     * animates over durationMs.
     */
    public void easeCamera(CameraUpdate update, int durationMs) { moveCamera(update); }
    public void animateCamera(CameraUpdate update, int durationMs) { moveCamera(update); }

    private void move(CameraPosition next, int reason) {
        camera = new CameraPosition.Builder(next)
                .zoom(Math.max(options.minZoom, Math.min(options.maxZoom, next.zoom)))
                .tilt(Math.max(options.minPitch, Math.min(options.maxPitch, next.tilt))).build();
        // The camera has already changed when start listeners run; MapLibre calls
        // onCameraMoveStarted before it moves the camera.
        for (OnCameraMoveStartedListener listener : new ArrayList<>(starts)) listener.onCameraMoveStarted(reason);
        for (OnCameraMoveListener listener : new ArrayList<>(moves)) listener.onCameraMove();
    }

    /** Answers on the main looper; a style whose JSON does not parse reaches the fail listeners. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded loaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try { new JSONObject(builder.json); }
            catch (Exception error) { view.failLoading("Invalid style: " + error.getMessage()); return; }
            style = new Style(builder.json);
            if (loaded != null) loaded.onStyleLoaded(style);
        });
    }

    /** The features of the layers' GeoJSON sources whose geometry passes through the rectangle. */
    public List<Feature> queryRenderedFeatures(RectF rect, String... layerIds) {
        List<Feature> hits = new ArrayList<>();
        if (style == null) return hits;
        for (String id : layerIds) {
            Layer layer = style.getLayer(id);
            Source source = layer == null ? null : style.getSource(layer.getSourceId());
            if (source instanceof GeoJsonSource)
                for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null))
                    if (crosses(feature.geometry(), rect)) hits.add(feature);
        }
        return hits;
    }

    private boolean crosses(Geometry geometry, RectF rect) {
        if (geometry instanceof Point) {
            PointF p = screen((Point) geometry); return rect.contains(p.x, p.y);
        }
        // Polygons and other geometries never match here, and points and lines are tested with no
        // drawn width or icon size; MapLibre hit-tests what it rendered.
        if (!(geometry instanceof LineString)) return false;
        List<Point> points = ((LineString) geometry).coordinates();
        for (int i = 1; i < points.size(); i++) if (segment(screen(points.get(i - 1)), screen(points.get(i)), rect)) return true;
        return false;
    }

    private PointF screen(Point point) { return projection.toScreenLocation(new LatLng(point.latitude(), point.longitude())); }

    /** Liang-Barsky clipping of a segment against the rectangle. */
    private static boolean segment(PointF a, PointF b, RectF r) {
        double t0 = 0, t1 = 1, dx = b.x - a.x, dy = b.y - a.y;
        double[] p = {-dx, dx, -dy, dy}, q = {a.x - r.left, r.right - a.x, a.y - r.top, r.bottom - a.y};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) { if (q[i] < 0) return false; continue; }
            double t = q[i] / p[i];
            if (p[i] < 0) t0 = Math.max(t0, t); else t1 = Math.min(t1, t);
            if (t0 > t1) return false;
        }
        return true;
    }

    void click(PointF point) {
        LatLng at = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clicks)) if (listener.onMapClick(at)) return;
    }

    void longClick(PointF point) {
        LatLng at = projection.fromScreenLocation(point);
        for (OnMapLongClickListener listener : new ArrayList<>(longClicks)) if (listener.onMapLongClick(at)) return;
    }

    /** A finger drag pans the camera by the moved pixels. */
    void drag(float dx, float dy) {
        PointF centre = projection.toScreenLocation(camera.target);
        move(new CameraPosition.Builder(camera).target(projection.fromScreenLocation(
                new PointF(centre.x + dx, centre.y + dy))).build(), OnCameraMoveStartedListener.REASON_API_GESTURE);
    }
}
