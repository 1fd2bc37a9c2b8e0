/*
 * Holds fixed feature switches and builds an external navigation link for a destination that is
 * checked first.
 */
package br.com.alrevik.gps;

import java.util.Locale;

public final class NavigationSafety {
  private NavigationSafety() {}

  public static boolean internalGuidanceEnabled() {
    return true;
  }

  public static boolean automaticRerouteEnabled() {
    return true;
  }

  public static boolean hasIntegratedLiveTraffic() {
    return false;
  }

  public static String wazeUrl(double latitude, double longitude) {
    if (!Geo.valid(latitude, longitude)) throw new IllegalArgumentException("Invalid destination");
    // Locale.ROOT keeps a dot as the decimal separator on any device locale. The %% writes a
    // literal percent, so the two seven-decimal coordinates are joined by an encoded comma (%2C).
    return String.format(Locale.ROOT,
        "https://www.waze.com/ul?ll=%.7f%%2C%.7f&navigate=yes&utm_source=rota_limpa",
        latitude,
        longitude);
  }
}
