package br.com.alrevik.gps;

public final class NavigationServicePolicy {
  private static final long MAX_REROUTE_FIX_AGE_MS = 15_000L;
  private static final double MAX_REROUTE_START_DISTANCE_METERS = 80d;

  private NavigationServicePolicy() {}

  /**
   * Accepts a reroute result only if the current fix came shortly after the fix it was requested
   * for and lies close to that fix.
   */
  public static boolean acceptRerouteResult(long observedAtMs,
                                             double observedLatitude,
                                             double observedLongitude,
                                             long currentAtMs,
                                             double currentLatitude,
                                             double currentLongitude) {
    // Rejects a missing fix time, a current fix before it, and a current fix more than 15 s
    // after it. With a fix at 1000, a current fix at 16000 passes and 16001 fails.
    if (observedAtMs <= 0L
        || currentAtMs < observedAtMs
        || currentAtMs - observedAtMs > MAX_REROUTE_FIX_AGE_MS
        || !Geo.valid(observedLatitude, observedLongitude)
        || !Geo.valid(currentLatitude, currentLongitude)) {
      return false;
    }
    double distance = Geo.distance(
        observedLatitude, observedLongitude, currentLatitude, currentLongitude);
    // A NaN distance fails here too.
    return Double.isFinite(distance) && distance <= MAX_REROUTE_START_DISTANCE_METERS;
  }
}
