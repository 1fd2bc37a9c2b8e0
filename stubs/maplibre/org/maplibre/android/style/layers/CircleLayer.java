/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.style.layers;

public class CircleLayer extends Layer {
    public CircleLayer(String id, String sourceId) { super(id, sourceId); }

    public CircleLayer withProperties(PropertyValue<?>... values) { setProperties(values); return this; }
}
