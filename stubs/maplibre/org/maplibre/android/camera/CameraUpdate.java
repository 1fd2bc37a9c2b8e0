/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap map);
}
