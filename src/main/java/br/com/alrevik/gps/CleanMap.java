/*
 * Wraps a MapLibre MapView in a FrameLayout and draws a route screen on it: a day or night style
 * read from assets, up to three alternative routes, the active route, camera markers, a
 * destination pin and a heading arrow for the user. Callers set the public camera and overlay
 * fields and then call redraw or a movement method. moveCamera clamps those fields and pushes them
 * to the native map, and gesture listeners copy the native camera back into them. Position samples
 * are interpolated by a ValueAnimator and, while following, also set zoom, pitch and bearing.
 * Nothing loads or draws until getMapAsync has delivered the map and setPaused(false) has run,
 * because paused starts true; close tears the view down.
 */
package br.com.alrevik.gps;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/** Native MapLibre map view with a bundled style and route, camera, pin and user overlays. */
public final class CleanMap extends FrameLayout {
    /**
     * Source ids. USER and CAMERAS also serve as the ids of the symbol layers drawn from those
     * sources.
     */
    private static final String ROUTE = "rumo-route";
    private static final String CAMERAS = "rumo-cameras";
    private static final String USER = "rumo-user";
    private static final String PIN = "rumo-pin";

    /**
     * Entry i colours alternative source "rumo-alt-i", and the selected index picks the active
     * route colour through a modulo.
     */
    public static final int[] ALTERNATIVE_COLORS = {0xff155eb8, 0xff975419, 0xff773e9c};

    /**
     * Camera state in degrees and zoom levels. moveCamera clamps it before each use, and
     * syncCameraFromNative overwrites it after gestures.
     */
    public double latitude = -8.03, longitude = -34.87, zoom = 17d, pitch = 0, bearing = 0;
    /**
     * userLat starts as NaN, which keeps the user overlay empty until a fix arrives, because
     * updateUserOverlay requires a finite latitude.
     */
    public double userLat = Double.NaN, userLon; public float userBearing;
    public double[][] route; public List<MainActivity.Cam> cameras = Collections.emptyList();
    public interface AlternativeClick { void selected(int index); }
    public AlternativeClick onAlternativeClick;
    public interface OnMapLongPress { void onLongPress(double lat, double lon); }
    /**
     * User-facing map status. It is set to an error text on failures and cleared to an empty
     * string once a style and its overlays are installed.
     */
    public Runnable onTouchMap; public String mapError = "Carregando mapa…";
    /**
     * A NaN pin means no pin is drawn. following is cleared by a tap that is not consumed, a long
     * press or a gesture-started camera move, and only while it is true does renderPosition steer
     * the camera.
     */
    public double pinLat = Double.NaN, pinLon = Double.NaN; public boolean following;

    private final MapView mapView; private MapLibreMap nativeMap; private Style style;
    /**
     * styleLoading blocks overlapping setStyle calls. styleNight records which mode the in-flight
     * style was built for, so a night change during loading can be detected.
     */
    private final Handler ui = new Handler(Looper.getMainLooper()); private boolean styleLoading, styleNight;
    /**
     * paused starts true, so no style loads and no camera moves until setPaused(false) runs the
     * MapView start and resume calls.
     */
    private boolean night, reducedMotion, paused = true, closed; private OnMapLongPress longPressListener;
    private ValueAnimator positionAnimator; private double followSpeed; private double turnDistance;
    private boolean reliableGuidance; private double locationAccuracy = Double.NaN;
    private List<MainActivity.Route> alternatives = Collections.emptyList(); private int alternativeIndex = -1;
    private int frameLeft, frameTop, frameRight, frameBottom;
    /**
     * lastCameraHash is reset to Long.MIN_VALUE to force the next moveCamera through its
     * same-position check.
     */
    private long lastOverlayHash = Long.MIN_VALUE, lastCameraHash = Long.MIN_VALUE;
    /**
     * markerImages holds the camera-marker image ids already added to the current style.
     */
    private long lastStaticHash = Long.MIN_VALUE; private final Set<String> markerImages = new HashSet<>();
    /**
     * Zero means the next following frame sets the target zoom directly instead of easing toward
     * it.
     */
    private long zoomFrameMillis;

    public CleanMap(Context context) {
        super(context); setClipChildren(true);
        try {
            // The MapLibre singleton must be initialised with the application context before any
            // MapView is constructed.
            MapLibre.getInstance(context.getApplicationContext());
            MapLibreMapOptions options = new MapLibreMapOptions()
                    .compassEnabled(false).logoEnabled(false).attributionEnabled(false)
                    .minZoomPreference(4d).maxZoomPreference(21.5d).minPitchPreference(0d)
                    .maxPitchPreference(70d);
            mapView = new MapView(context, options);
            addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // The MapView is created with an empty state bundle. Its later lifecycle calls come
            // from setPaused and close.
            mapView.onCreate(new Bundle());
            // The map arrives asynchronously. Until then nativeMap is null and the camera, style
            // and fitting methods return early.
            mapView.getMapAsync(map -> { nativeMap = map; configureMap(); loadStyle(); });
        } catch (Throwable error) { throw new IllegalStateException("Não foi possível iniciar o mapa nativo", error); }
        setClickable(true);
    }

    /**
     * Insets in pixels for surrounding UI. ViewportPolicy turns them into camera padding, so a
     * change resets the camera hash to make moveCamera apply the new padding even when the
     * position is unchanged.
     */
    public void setViewportInsets(int left, int top, int right, int bottom) {
        if (frameLeft == left && frameTop == top && frameRight == right
                && frameBottom == bottom) return;
        frameLeft = left; frameTop = top; frameRight = right; frameBottom = bottom;
        lastCameraHash = Long.MIN_VALUE; moveCamera(false);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // moveCamera reads getWidth and getHeight for padding, so it is posted to a later
        // main-loop pass instead of being called inside the size-change callback.
        super.onSizeChanged(w, h, oldw, oldh); lastCameraHash = Long.MIN_VALUE;
        ui.post(() -> moveCamera(false));
    }

    private void configureMap() {
        if (nativeMap == null) return;
        nativeMap.getUiSettings().setCompassEnabled(false);
        nativeMap.getUiSettings().setLogoEnabled(false);
        nativeMap.getUiSettings().setAttributionEnabled(false);
        // A tap first hit-tests a 36 by 36 pixel box around the touch point against the three
        // alternative line layers. Only when nothing is selected does it count as a plain map
        // touch.
        nativeMap.addOnMapClickListener(point -> {
            if (!alternatives.isEmpty()) {
                PointF screen = nativeMap.getProjection().toScreenLocation(point);
                int selected = -1;
                List<Feature> hits = nativeMap.queryRenderedFeatures(new RectF(
                        screen.x - 18f, screen.y - 18f, screen.x + 18f, screen.y + 18f),
                        "rumo-alt-0", "rumo-alt-1", "rumo-alt-2");
                // Prefer a route other than the selected one; fall back to the last hit index.
                for (Feature hit : hits) if (hit.hasProperty("index")) {
                    // Example: hits with indices 1 then 2 while alternativeIndex is 1. The loop
                    // stores 1, keeps going, then stores 2 and breaks, so 2 is chosen. A lone hit
                    // on 1 returns 1.
                    selected = hit.getNumberProperty("index").intValue();
                    if (selected != alternativeIndex) break;
                }
                // Returning true consumes the click, so choosing an alternative neither stops
                // following nor syncs the camera.
                if (selected >= 0 && onAlternativeClick != null) { onAlternativeClick.selected(selected); return true; }
            }
            // An unconsumed tap stops following and copies the native camera into the public
            // fields, so the next moveCamera starts from what the user sees.
            following = false; if (onTouchMap != null) onTouchMap.run(); syncCameraFromNative(); return false;
        });
        nativeMap.addOnMapLongClickListener(point -> {
            following = false; if (onTouchMap != null) onTouchMap.run();
            if (longPressListener != null) longPressListener.onLongPress(point.getLatitude(), point.getLongitude());
            syncCameraFromNative(); return true;
        });
        nativeMap.addOnCameraMoveListener(this::syncCameraFromNative);
        // Only gesture-started moves stop following. Moves started by moveCamera or easeCamera
        // leave it set.
        nativeMap.addOnCameraMoveStartedListener(reason -> {
            if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                following = false; if (onTouchMap != null) onTouchMap.run();
            }
        });
        // Clearing styleLoading here lets retry or a later resume start a fresh style load.
        mapView.addOnDidFailLoadingMapListener(message -> {
            styleLoading = false; mapError = "Mapa indisponível. Verifique a conexão.";
        });
        moveCamera(false);
    }

    /**
     * Reads the whole day or night style asset in 8 KB chunks and decodes it as UTF-8. A missing
     * asset becomes an IllegalStateException.
     */
    private String styleJson() {
        try (InputStream input = getContext().getAssets().open(night ? "rumo-night.json" : "rumo-day.json");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int length;
            while ((length = input.read(buffer)) != -1) out.write(buffer, 0, length);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) { throw new IllegalStateException("Estilo do mapa ausente", error); }
    }

    private void loadStyle() {
        // Skips the load before the map exists, after close, while paused, or while another load
        // is still running.
        if (nativeMap == null || closed || paused || styleLoading) return;
        // Setting style to null while loading makes updateOverlays and updateUserOverlay return
        // early until the new style is ready.
        styleLoading = true; styleNight = night; style = null;
        try {
            nativeMap.setStyle(new Style.Builder().fromJson(styleJson()), loaded -> {
                if (closed) return; styleLoading = false; style = loaded;
                // If night changed mid-load, the setNight call to loadStyle returned early on
                // styleLoading, so the load is restarted here for the current mode.
                if (styleNight != night) {
                    loadStyle();
                    return;
                }
                try {
                    installOverlays();
                    mapError = ""; lastOverlayHash = Long.MIN_VALUE; redraw();
                } catch (RuntimeException ignored) {
                    style = null;
                    mapError = "Não foi possível preparar o mapa. Tente novamente.";
                }
            });
        } catch (RuntimeException loadError) {
            styleLoading = false; style = null;
            mapError = "Não foi possível carregar o estilo do mapa.";
        }
    }

    /**
     * Layers are added in stacking order, each above the previous: alternative casings and lines,
     * the active route, camera markers, the pin, then the user halo and arrow on top. Every source
     * starts empty and is filled by updateOverlays.
     */
    private void installOverlays() {
        if (style == null) return;
        // A new style carries none of the earlier images, so the lazily added camera marker ids
        // are forgotten and re-added when next drawn. Resetting the static hash forces the next
        // redraw to refill every source.
        markerImages.clear(); lastStaticHash = Long.MIN_VALUE;
        style.addImage("rumo-heading-arrow", MarkerArtwork.arrow());
        // The three ids built here match the layer ids queried by the tap listener and the length
        // of ALTERNATIVE_COLORS.
        for (int i = 0; i < 3; i++) {
            String sourceId = "rumo-alt-" + i;
            style.addSource(new GeoJsonSource(sourceId, FeatureCollection.fromFeatures(new ArrayList<>())));
            // The white casing is 11 px under a 7 px coloured line, which leaves a 2 px white
            // border on each side.
            style.addLayer(new LineLayer(sourceId + "-casing", sourceId).withProperties(
                    PropertyFactory.lineColor("#ffffff"), PropertyFactory.lineWidth(11f),
                    PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")));
            style.addLayer(new LineLayer(sourceId, sourceId).withProperties(
                    PropertyFactory.lineColor(ALTERNATIVE_COLORS[i]), PropertyFactory.lineWidth(7f),
                    PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")));
        }
        style.addSource(new GeoJsonSource(ROUTE, FeatureCollection.fromFeatures(new ArrayList<>())));
        // The casing colour is fixed at install time for the current mode. A night change reloads
        // the style and reruns this method.
        style.addLayer(new LineLayer("rumo-route-casing", ROUTE).withProperties(
                PropertyFactory.lineColor(night ? "#d5e4de" : "#ffffff"), PropertyFactory.lineWidth(12f),
                PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")));
        style.addLayer(new LineLayer("rumo-route-line", ROUTE).withProperties(
                PropertyFactory.lineColor("#3989e8"), PropertyFactory.lineWidth(8f),
                PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")));
        style.addSource(new GeoJsonSource(CAMERAS, FeatureCollection.fromFeatures(new ArrayList<>())));
        // Each camera feature names its own image through its "marker" property. Those images are
        // added lazily in updateOverlays.
        style.addLayer(new SymbolLayer(CAMERAS, CAMERAS).withProperties(
                PropertyFactory.iconImage(Expression.get("marker")), PropertyFactory.iconSize(0.64f),
                PropertyFactory.iconAnchor("bottom"), PropertyFactory.iconPitchAlignment("viewport"),
                PropertyFactory.iconRotationAlignment("viewport"),
                PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)));
        style.addImage("rumo-destination", MarkerArtwork.destination(night));
        style.addSource(new GeoJsonSource(PIN, FeatureCollection.fromFeatures(new ArrayList<>())));
        style.addLayer(new SymbolLayer("rumo-destination", PIN).withProperties(
                PropertyFactory.iconImage("rumo-destination"), PropertyFactory.iconSize(1f),
                PropertyFactory.iconAnchor("bottom"), PropertyFactory.iconPitchAlignment("viewport"),
                PropertyFactory.iconRotationAlignment("viewport"),
                PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)));
        style.addSource(new GeoJsonSource(USER, FeatureCollection.fromFeatures(new ArrayList<>())));
        style.addLayer(new CircleLayer("rumo-user-halo", USER).withProperties(
                PropertyFactory.circleRadius(14f), PropertyFactory.circleColor("#64a8ff"),
                PropertyFactory.circleOpacity(0.2f)));
        // The arrow turns by each feature's "heading" property. Map alignment keeps it pointing at
        // a geographic course when the map is rotated or tilted.
        style.addLayer(new SymbolLayer(USER, USER).withProperties(
                PropertyFactory.iconImage("rumo-heading-arrow"), PropertyFactory.iconSize(1f),
                PropertyFactory.iconRotate(Expression.get("heading")),
                PropertyFactory.iconRotationAlignment("map"), PropertyFactory.iconPitchAlignment("map"),
                PropertyFactory.iconAnchor("center"), PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true)));
    }

    /**
     * Keeps only the first three routes, in a new list whose identity changes staticOverlayHash.
     * For example, five routes keep indices 0 to 2. Nothing is drawn until the caller calls
     * redraw.
     */
    public void setAlternatives(List<MainActivity.Route> routes, int selected) {
        alternatives = new ArrayList<>(routes.subList(0, Math.min(3, routes.size()))); alternativeIndex = selected;
        lastOverlayHash = Long.MIN_VALUE;
    }

    public void clearAlternatives() {
        // Also drops the selection callback, so later taps fall through to plain map-touch
        // handling.
        alternatives = Collections.emptyList(); alternativeIndex = -1; onAlternativeClick = null;
        lastOverlayHash = Long.MIN_VALUE;
    }

    /**
     * Runs in two steps: a 100 ms ease to zero tilt and bearing, then, 120 ms later, a 280 ms fit
     * of the valid points. The fit uses left, top, right and bottom padding of sideInset plus 35,
     * 90, 35 and railInset plus 35. The second step is skipped if alternatives were cleared or the
     * view was closed in between.
     */
    public void fitAlternatives(List<double[]> points, int sideInset, int railInset) {
        if (nativeMap == null || points.isEmpty()) return;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (double[] point : points) if (point != null && point.length >= 2 && Geo.valid(point[0], point[1])) bounds.include(new LatLng(point[0], point[1]));
        following = false; nativeMap.easeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(nativeMap.getCameraPosition()).tilt(0).bearing(0).build()), 100);
        ui.postDelayed(() -> {
            if (closed || alternatives.isEmpty()) return;
            nativeMap.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
                    sideInset + 35, 90, 35, railInset + 35), 280);
        }, 120L);
    }

    /**
     * Does nothing while paused or closed. The static overlay sources are refilled only when their
     * hash changed, while the user overlay and camera are refreshed on every call.
     */
    public void redraw() { if (!closed && !paused) { updateOverlays(false); moveCamera(false); } }
    private void updateOverlays(boolean sourcesOnly) {
        // Returns until a style is loaded and overlays are installed.
        if (style == null || source(ROUTE) == null || source(CAMERAS) == null
                || source(PIN) == null || source(USER) == null) return;
        // The hash uses object identities plus pin values. Assigning new route, cameras or
        // alternatives objects triggers a refill, but editing the same array or list in place does
        // not, unless the camera count changes. Passing true forces a refill anyway.
        long staticHash = staticOverlayHash();
        if (sourcesOnly || staticHash != lastStaticHash) {
            lastStaticHash = staticHash;
            for (int i = 0; i < 3; i++) {
                List<Feature> alternativeFeatures = new ArrayList<>();
                if (i < alternatives.size()) {
                    List<Point> line = new ArrayList<>();
                    // Points are stored as latitude then longitude, while GeoJSON takes longitude
                    // first. Invalid points are dropped, and at least two must remain to form a
                    // line.
                    for (double[] point : alternatives.get(i).points) if (point != null && point.length >= 2 && Geo.valid(point[0], point[1])) line.add(Point.fromLngLat(point[1], point[0]));
                    // The "index" property is what the tap listener reads back to report which
                    // alternative was chosen.
                    if (line.size() > 1) { Feature feature = Feature.fromGeometry(LineString.fromLngLats(line)); feature.addNumberProperty("index", i); alternativeFeatures.add(feature); }
                }
                GeoJsonSource alternativeSource = source("rumo-alt-" + i);
                if (alternativeSource != null) alternativeSource.setGeoJson(FeatureCollection.fromFeatures(alternativeFeatures));
            }
            LineLayer routeLine = style.getLayerAs("rumo-route-line");
            if (routeLine != null) routeLine.setProperties(
                    PropertyFactory.lineColor(alternativeIndex >= 0 ? ALTERNATIVE_COLORS[alternativeIndex % ALTERNATIVE_COLORS.length] : 0xff3989e8),
                    PropertyFactory.lineWidth(alternatives.isEmpty() ? 8f : 9f));
            List<Feature> features = new ArrayList<>();
            if (route != null && route.length > 1) {
                List<Point> coordinates = new ArrayList<>();
                for (double[] p : route) if (p != null && p.length >= 2 && Geo.valid(p[0], p[1])) coordinates.add(Point.fromLngLat(p[1], p[0]));
                if (coordinates.size() > 1) features.add(Feature.fromGeometry(LineString.fromLngLats(coordinates)));
            }
            // An empty collection clears the route when it is null, has one point, or has fewer
            // than two valid points.
            source(ROUTE).setGeoJson(FeatureCollection.fromFeatures(features));
            List<Feature> cameraFeatures = new ArrayList<>();
            if (cameras != null) for (MainActivity.Cam camera : cameras) {
                if (!Geo.valid(camera.lat, camera.lon)) continue;
                // Images are keyed by signal and limit. Each distinct id is drawn and added once
                // per style, and markerImages.add returns false for ids already present.
                String imageId = MarkerPolicy.imageId(camera.signal, camera.limit);
                if (markerImages.add(imageId)) style.addImage(imageId, MarkerArtwork.radar(camera.signal, camera.limit, night));
                Feature feature = Feature.fromGeometry(Point.fromLngLat(camera.lon, camera.lat));
                feature.addStringProperty("marker", imageId); cameraFeatures.add(feature);
            }
            source(CAMERAS).setGeoJson(FeatureCollection.fromFeatures(cameraFeatures));
            // A NaN or invalid pin sends an empty collection, which removes the drawn pin.
            source(PIN).setGeoJson(!Double.isFinite(pinLat) || !Geo.valid(pinLat, pinLon) ? FeatureCollection.fromFeatures(new ArrayList<>()) : FeatureCollection.fromFeature(Feature.fromGeometry(Point.fromLngLat(pinLon, pinLat))));
        }
        updateUserOverlay();
    }

    private void updateUserOverlay() {
        if (style == null || source(USER) == null) return;
        List<Feature> userFeatures = new ArrayList<>();
        if (Double.isFinite(userLat) && Geo.valid(userLat, userLon)) {
            Feature feature = Feature.fromGeometry(Point.fromLngLat(userLon, userLat));
            // A NaN bearing is drawn as 0, pointing north.
            feature.addNumberProperty("heading", Double.isFinite(userBearing) ? userBearing : 0f);
            userFeatures.add(feature);
        }
        source(USER).setGeoJson(FeatureCollection.fromFeatures(userFeatures));
    }

    /**
     * Callers must first check that style is not null.
     */
    private GeoJsonSource source(String id) { return style.getSourceAs(id); }

    /**
     * Folds the static inputs with multiplier 31. Identity hashes stand in for the contents of
     * route, cameras and alternatives.
     */
    private long staticOverlayHash() {
        long hash = 31L * (System.identityHashCode(alternatives) + 31) + alternativeIndex;
        hash = 31L * hash + System.identityHashCode(route);
        hash = 31L * hash + System.identityHashCode(cameras);
        hash = 31L * hash + (cameras == null ? 0 : cameras.size());
        hash = 31L * hash + Double.doubleToLongBits(pinLat);
        return 31L * hash + Double.doubleToLongBits(pinLon);
    }

    private long overlayHash() {
        long hash = 31L * (System.identityHashCode(alternatives) + 31) + alternativeIndex;
        hash = 31L * hash + System.identityHashCode(route);
        hash = 31L * hash + System.identityHashCode(cameras);
        hash = 31L * hash + (route == null ? 0 : route.length);
        if (route != null && route.length > 0) {
            double[] first = route[0];
            double[] last = route[route.length - 1];
            hash = 31L * hash + Double.doubleToLongBits(first == null ? 0 : first[0]);
            hash = 31L * hash + Double.doubleToLongBits(last == null ? 0 : last[1]);
        }
        hash = 31L * hash + (cameras == null ? 0 : cameras.size());
        hash = 31L * hash + Float.floatToIntBits(userBearing);
        if (cameras != null) for (MainActivity.Cam camera : cameras) {
            hash = 31L * hash + Double.doubleToLongBits(camera.lat);
            hash = 31L * hash + Double.doubleToLongBits(camera.lon);
            hash = 31L * hash + MarkerPolicy.imageId(camera.signal, camera.limit).hashCode();
        }
        hash = 31L * hash + Double.doubleToLongBits(userLat);
        hash = 31L * hash + Double.doubleToLongBits(userLon);
        hash = 31L * hash + Double.doubleToLongBits(pinLat);
        return 31L * hash + Double.doubleToLongBits(pinLon);
    }

    private void moveCamera(boolean animate) {
        if (nativeMap == null || paused || closed) return;
        // Normalises state before use: zoom is kept in 4 to 21.5 and pitch in 0 to 70, matching
        // the map options, while latitude, longitude and bearing go through MapGesturePolicy.
        latitude = MapGesturePolicy.clampLatitude(latitude); longitude = MapGesturePolicy.wrapLongitude(longitude); zoom = Geo.clamp(zoom, 4d, 21.5d); pitch = Geo.clamp(pitch, 0, 70); bearing = MapGesturePolicy.normalizeHeading(bearing);
        // The last flag asks ViewportPolicy for tilted-follow padding only while following with a
        // pitch above zero.
        double[] padding = ViewportPolicy.padding(getWidth(), getHeight(), frameLeft, frameTop, frameRight, frameBottom, following && pitch > 0);
        long hash = Arrays.hashCode(padding) ^ Double.doubleToLongBits(latitude)
                ^ Double.doubleToLongBits(longitude) ^ Double.doubleToLongBits(zoom)
                ^ Double.doubleToLongBits(pitch) ^ Double.doubleToLongBits(bearing);
        // A non-animated move with the same padding and position as the last one is skipped.
        // Animated moves always run and refresh the stored hash.
        if (!animate && hash == lastCameraHash) return; lastCameraHash = hash;
        CameraPosition position = new CameraPosition.Builder().target(new LatLng(latitude, longitude))
                .zoom(zoom).tilt(pitch).bearing(bearing).padding(padding).build();
        // Reduced motion turns the 280 ms animation into an instant move.
        if (animate && !reducedMotion) nativeMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 280);
        else nativeMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    private void syncCameraFromNative() {
        if (nativeMap == null) return;
        // A null position or target leaves the public fields unchanged.
        CameraPosition current = nativeMap.getCameraPosition();
        if (current == null || current.target == null) return;
        latitude = current.target.getLatitude(); longitude = current.target.getLongitude();
        zoom = current.zoom; pitch = current.tilt; bearing = current.bearing;
    }

    public void setPaused(boolean value) {
        if (closed || paused == value) return; paused = value;
        // Pausing cancels any position animation and stops the MapView. Resuming restarts it,
        // reloads the style if there is none or it was built for the other mode, and redraws.
        if (value) { if (positionAnimator != null) positionAnimator.cancel(); mapView.onPause(); mapView.onStop(); }
        else { mapView.onStart(); mapView.onResume(); if (style == null || styleNight != night) loadStyle(); redraw(); }
    }
    /**
     * While paused, loadStyle returns early, and the resume path in setPaused reloads the style
     * instead.
     */
    public void setNight(boolean value) { if (night == value) return; night = value; loadStyle(); }

    public void setReducedMotion(boolean value) { reducedMotion = value; if (value && positionAnimator != null) positionAnimator.cancel(); }
    public void setNavigationContext(double speedKmh, double distanceM) { setNavigationContext(speedKmh, distanceM, false); }
    /**
     * Speed and distance to the next turn feed streetZoom and the animation duration. The
     * two-argument form marks guidance as not reliable.
     */
    public void setNavigationContext(double speedKmh, double distanceM, boolean reliable) { followSpeed = speedKmh; turnDistance = distanceM; reliableGuidance = reliable; }
    public void setLocationAccuracy(double meters) { locationAccuracy = meters; }
    public void setStreetContext(String road, String limit, boolean manyLanes) {}
    /**
     * The follow zoom depends on screen density, intersection state, speed, turn distance and
     * guidance reliability.
     */
    public double streetZoom(boolean intersection) { return MotionPolicy.zoom(getResources().getDisplayMetrics().density, intersection, followSpeed, turnDistance, reliableGuidance); }
    public double navigationPitch(boolean intersection) { return MotionPolicy.pitch(intersection, followSpeed); }
    public void refreshFuel(double price, double distance) {}
    /**
     * Starts a new style load if none is running and the map is resumed and ready.
     */
    public void retry() { loadStyle(); }
    public void trimMemoryNow() { if (mapView != null) mapView.onLowMemory(); }

    public void fly(double targetLat, double targetLon, double targetZoom, double targetPitch, double targetBearing) {
        // Clearing the zoom timestamp makes the first later follow frame set its zoom directly.
        zoomFrameMillis = 0;
        // Animates over 280 ms unless reduced motion is on, in which case it jumps.
        latitude = targetLat; longitude = targetLon; zoom = targetZoom; pitch = targetPitch; bearing = targetBearing; moveCamera(true);
    }
    public void followTo(double lat, double lon, double course) { updatePosition(lat, lon, course, true); }

    /**
     * Moves the user arrow. While following, it also centres the camera on the user, turns the
     * bearing to the course, sets pitch from MotionPolicy and eases zoom over the elapsed time.
     */
    private void renderPosition(double lat, double lon, double course, boolean intersection) {
        userLat = lat; userLon = lon; userBearing = (float) MapGesturePolicy.normalizeHeading(course);
        if (following) {
            latitude = lat; longitude = lon; long time = SystemClock.elapsedRealtime();
            double target = streetZoom(intersection);
            // For example, a frame 500 ms after the previous one passes 0.5 seconds to smoothZoom.
            // The first frame uses the target zoom directly.
            zoom = zoomFrameMillis == 0 ? target : FollowPolicy.smoothZoom(zoom, target, (time - zoomFrameMillis) / 1000.0);
            zoomFrameMillis = time; pitch = navigationPitch(intersection); bearing = userBearing;
        }
        updateUserOverlay(); moveCamera(false);
    }

    public void updatePosition(double targetLat, double targetLon, double course, boolean intersection) {
        // Invalid targets are ignored. Any running animation is cancelled, so the new animation
        // starts from the last rendered position.
        if (!Geo.valid(targetLat, targetLon) || closed) return; if (positionAnimator != null) { positionAnimator.cancel(); positionAnimator = null; }
        double fromLat = userLat, fromLon = userLon, fromCourse = userBearing;
        // Without a valid previous position there is nothing to interpolate from, so the duration
        // is 0 and the position is set at once.
        boolean firstSample = !Geo.valid(fromLat, fromLon);
        int duration = firstSample ? 0 : MotionPolicy.duration(Geo.distance(fromLat, fromLon, targetLat, targetLon), followSpeed);
        // Static overlays are refreshed once before the animation, so each frame only rewrites the
        // user source and the camera.
        updateOverlays(false);
        // Paused, reduced motion or a zero duration set the final position directly.
        if (paused || reducedMotion || duration == 0) { renderPosition(targetLat, targetLon, course, intersection); return; }
        // The animator runs a linear phase from 0 to 1 over the computed duration.
        positionAnimator = ValueAnimator.ofFloat(0f, 1f); positionAnimator.setDuration(duration); positionAnimator.setInterpolator(new LinearInterpolator());
        positionAnimator.addUpdateListener(animation -> {
            if (!closed && !paused) {
                double phase = ((Float) animation.getAnimatedValue()).doubleValue();
                // Latitude is mixed linearly, while longitude and heading use
                // MotionPolicy.longitude and FollowPolicy.heading. Every frame passes through
                // renderPosition.
                renderPosition(FollowPolicy.mix(fromLat, targetLat, phase),
                        MotionPolicy.longitude(fromLon, targetLon, phase),
                        FollowPolicy.heading(fromCourse, course, phase), intersection);
            }
        });
        positionAnimator.start();
    }

    public void onLongPress(OnMapLongPress listener) { longPressListener = listener; }
    /**
     * Invalid coordinates clear the pin instead of storing them.
     */
    public void setPin(double lat, double lon) { if (!Geo.valid(lat, lon)) { clearPin(); return; } pinLat = lat; pinLon = lon; redraw(); }
    public void clearPin() { pinLat = Double.NaN; pinLon = Double.NaN; redraw(); }
    public static double normalizeHeading(double value) { return MapGesturePolicy.normalizeHeading(value); }

    /**
     * Touches go to the MapView first, and the layout handles them only if the MapView does not.
     */
    @Override public boolean onTouchEvent(MotionEvent event) { return mapView.onTouchEvent(event) || super.onTouchEvent(event); }

    /**
     * Can be called more than once; only the first call acts. Pause and stop run only if setPaused
     * has not already done them, then the MapView is destroyed and detached.
     */
    public void close() {
        if (closed) return;
        closed = true; if (positionAnimator != null) positionAnimator.cancel();
        if (!paused) { mapView.onPause(); mapView.onStop(); }
        mapView.onDestroy(); removeAllViews();
    }
}
