/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.style.sources;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.FeatureCollection;

/** Keeps its FeatureCollection. */
public class GeoJsonSource extends Source {
    private FeatureCollection features;

    public GeoJsonSource(String id, FeatureCollection features) { super(id); this.features = features; }

    public void setGeoJson(FeatureCollection value) { features = value; }

    /** All kept features; this stand-in evaluates no filter expression. */
    public List<org.maplibre.geojson.Feature> querySourceFeatures(Expression filter) {
        if (filter != null) throw new UnsupportedOperationException("Filters are not evaluated by this stand-in");
        return features == null || features.features() == null ? new ArrayList<>() : new ArrayList<>(features.features());
    }
}
