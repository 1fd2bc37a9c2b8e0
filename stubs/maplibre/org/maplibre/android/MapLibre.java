/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;
    private final Context context;

    private MapLibre(Context context) { this.context = context; }

    public static synchronized MapLibre getInstance(Context context) {
        // Only keeps the first context; MapLibre's getInstance also prepares its native library.
        if (instance == null) instance = new MapLibre(context);
        return instance;
    }
}
