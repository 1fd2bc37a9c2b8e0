/*
 * Builds marker image keys and label texts from a traffic flag and a raw limit. Every limit is
 * cleaned by CameraTags.limit, and an empty result means no usable limit.
 */
package br.com.alrevik.gps;

public final class MarkerPolicy {
  private MarkerPolicy() {}

  public static String limit(String value) {
    return CameraTags.limit(value);
  }

  /**
   * Each distinct cleaned limit gets its own key, and all unusable limits share the "unknown" key.
   */
  public static String imageId(boolean traffic, String limit) {
    if (traffic) return "rumo-traffic-light";
    String valid = limit(limit);
    return "rumo-radar-" + (traffic ? "signal-" : "speed-") + (valid.isEmpty() ? "unknown" : valid);
  }

  public static String title(boolean traffic) {
    return traffic ? "SEMÁFORO" : "RADAR";
  }

  public static String value(String limit) {
    String valid = limit(limit);
    return valid.isEmpty() ? "?" : valid;
  }

  public static String unit(String limit) {
    return limit(limit).isEmpty() ? "SEM DADO" : "km/h";
  }
}
