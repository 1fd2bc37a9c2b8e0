/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id, sourceId;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected Layer(String id, String sourceId) { this.id = id; this.sourceId = sourceId; }

    public String getId() { return id; }
    public String getSourceId() { return sourceId; }
    public Object getProperty(String name) { return properties.get(name); }
    /**
     * Only records the values here, unlike MapLibre, which passes them to its native layer.
     */
    public void setProperties(PropertyValue<?>... values) { for (PropertyValue<?> value : values) properties.put(value.name, value.value); }
}
