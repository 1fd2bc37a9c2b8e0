/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.maps;

public class MapLibreMapOptions {
    boolean compass = true, logo = true, attribution = true;
    double minZoom = 0, maxZoom = 25.5, minPitch = 0, maxPitch = 60;

    public MapLibreMapOptions compassEnabled(boolean value) { compass = value; return this; }
    public MapLibreMapOptions logoEnabled(boolean value) { logo = value; return this; }
    public MapLibreMapOptions attributionEnabled(boolean value) { attribution = value; return this; }
    public MapLibreMapOptions minZoomPreference(double value) { minZoom = value; return this; }
    public MapLibreMapOptions maxZoomPreference(double value) { maxZoom = value; return this; }
    public MapLibreMapOptions minPitchPreference(double value) { minPitch = value; return this; }
    public MapLibreMapOptions maxPitchPreference(double value) { maxPitch = value; return this; }
}
