/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** A FrameLayout that draws nothing; taps, long presses and drags reach the map's listeners. */
public class MapView extends FrameLayout {
    public interface OnDidFailLoadingMapListener { void onDidFailLoadingMap(String errorMessage); }

    private final MapLibreMap map; private final GestureDetector gestures;
    private final List<OnDidFailLoadingMapListener> failures = new ArrayList<>();
    private boolean destroyed;

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        map = new MapLibreMap(this, options);
        // Only tap, long press and one-finger pan reach the map; MapLibre's MapView also zooms,
        // rotates and tilts by gesture.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) { map.click(new PointF(e.getX(), e.getY())); return true; }
            @Override public void onLongPress(MotionEvent e) { map.longClick(new PointF(e.getX(), e.getY())); }
            @Override public boolean onScroll(MotionEvent down, MotionEvent e, float dx, float dy) { map.drag(dx, dy); return true; }
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> { if (!destroyed) callback.onMapReady(map); });
    }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) { failures.add(listener); }
    void failLoading(String message) { for (OnDidFailLoadingMapListener listener : new ArrayList<>(failures)) listener.onDidFailLoadingMap(message); }

    @Override public boolean onTouchEvent(MotionEvent event) { return !destroyed && gestures.onTouchEvent(event); }

    /**
     * These lifecycle calls do nothing here; in MapLibre they drive and release the renderer.
     */
    public void onCreate(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onLowMemory() { }
    public void onDestroy() { destroyed = true; }
}
