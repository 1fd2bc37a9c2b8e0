/* Stand-in for MapLibre's native renderer (org.maplibre.gl:android-sdk), which cannot load on the JVM. */
package org.maplibre.android.maps;

public final class UiSettings {
    /**
     * All start false whatever MapLibreMapOptions said; MapLibre's UiSettings start from those
     * options.
     */
    boolean compass, logo, attribution;

    public void setCompassEnabled(boolean value) { compass = value; }
    public void setLogoEnabled(boolean value) { logo = value; }
    public void setAttributionEnabled(boolean value) { attribution = value; }
}
