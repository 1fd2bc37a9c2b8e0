package br.com.alrevik.gps;

public final class NavigationServicePolicy {
  private static final long MAX_REROUTE_FIX_AGE_MS = 15_000L;
  private static final double MAX_REROUTE_START_DISTANCE_METERS = 80d;

  private NavigationServicePolicy() {}

  /**
   * Accepts a reroute result only if it completed shortly after the fix it was requested for and
   * starts close to that fix.
   */
  public static boolean acceptRerouteResult(long observedAtMs,
                                             double observedLatitude,
                                             double observedLongitude,
                                             long completedAtMs,
                                             double materialLatitude,
                                             double materialLongitude) {
    // Rejects a missing fix time, a completion before the fix, and a completion more than 15 s
    // after it. With a fix at 1000, completion at 16000 passes and 16001 fails.
    if (observedAtMs <= 0L
        || completedAtMs < observedAtMs
        || completedAtMs - observedAtMs > MAX_REROUTE_FIX_AGE_MS
        || !Geo.valid(observedLatitude, observedLongitude)
        || !Geo.valid(materialLatitude, materialLongitude)) {
      return false;
    }
    double distance = Geo.distance(
        observedLatitude, observedLongitude, materialLatitude, materialLongitude);
    // A NaN distance fails here too.
    return Double.isFinite(distance) && distance <= MAX_REROUTE_START_DISTANCE_METERS;
  }
}
