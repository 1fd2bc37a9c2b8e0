/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public final class PropertyFactory {
    private PropertyFactory() { }

    public static PropertyValue<String> lineColor(String value) { return new PropertyValue<>("line-color", value); }
    /**
     * Gives an alpha-first "#aarrggbb" string; MapLibre's lineColor(int) gives an "rgba(r, g, b,
     * a)" string.
     */
    public static PropertyValue<String> lineColor(int color) { return lineColor(String.format("#%08x", color)); }
    public static PropertyValue<Float> lineWidth(Float value) { return new PropertyValue<>("line-width", value); }
    public static PropertyValue<String> lineCap(String value) { return new PropertyValue<>("line-cap", value); }
    public static PropertyValue<String> lineJoin(String value) { return new PropertyValue<>("line-join", value); }
    public static PropertyValue<Float> circleRadius(Float value) { return new PropertyValue<>("circle-radius", value); }
    public static PropertyValue<String> circleColor(String value) { return new PropertyValue<>("circle-color", value); }
    public static PropertyValue<Float> circleOpacity(Float value) { return new PropertyValue<>("circle-opacity", value); }
    public static PropertyValue<String> iconImage(String value) { return new PropertyValue<>("icon-image", value); }
    public static PropertyValue<Expression> iconImage(Expression value) { return new PropertyValue<>("icon-image", value); }
    public static PropertyValue<Expression> iconRotate(Expression value) { return new PropertyValue<>("icon-rotate", value); }
    public static PropertyValue<Float> iconSize(Float value) { return new PropertyValue<>("icon-size", value); }
    public static PropertyValue<String> iconAnchor(String value) { return new PropertyValue<>("icon-anchor", value); }
    public static PropertyValue<String> iconPitchAlignment(String value) { return new PropertyValue<>("icon-pitch-alignment", value); }
    public static PropertyValue<String> iconRotationAlignment(String value) { return new PropertyValue<>("icon-rotation-alignment", value); }
    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) { return new PropertyValue<>("icon-allow-overlap", value); }
    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) { return new PropertyValue<>("icon-ignore-placement", value); }
}
