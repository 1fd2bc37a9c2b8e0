/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

/** Keeps images, sources and layers by id. */
public class Style {
    public interface OnStyleLoaded { void onStyleLoaded(Style style); }

    public static class Builder {
        String json;
        public Builder fromJson(String styleJson) { json = styleJson; return this; }
    }

    private final String json;
    private final Map<String, Bitmap> images = new LinkedHashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    /**
     * Sources and layers written in the style JSON are never read, so the get calls find only what
     * addSource and addLayer put in; MapLibre finds both.
     */
    Style(String json) { this.json = json; }

    public String getJson() { return json; }
    public void addImage(String id, Bitmap image) { images.put(id, image); }
    public Bitmap getImage(String id) { return images.get(id); }

    public void addSource(Source source) {
        // MapLibre throws CannotAddSourceException here instead of IllegalStateException.
        if (sources.containsKey(source.getId())) throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
    }

    public void addLayer(Layer layer) {
        if (layers.containsKey(layer.getId())) throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        layers.put(layer.getId(), layer);
    }

    public Source getSource(String id) { return sources.get(id); }
    public Layer getLayer(String id) { return layers.get(id); }
    @SuppressWarnings("unchecked") public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }
    @SuppressWarnings("unchecked") public <T extends Layer> T getLayerAs(String id) { return (T) layers.get(id); }
}
