/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.style.layers;

public class PropertyValue<T> {
    public final String name; public final T value;

    public PropertyValue(String name, T value) { this.name = name; this.value = value; }
}
