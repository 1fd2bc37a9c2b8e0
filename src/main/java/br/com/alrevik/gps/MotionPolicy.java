package br.com.alrevik.gps;

public final class MotionPolicy {
  private MotionPolicy() {}

  /**
   * Rejects NaN and infinite values. Accepts a time delta of 0 to 1.5e9 ms and a speed of 0 to 25
   * m/s (90 km/h) that also does not exceed maxAccuracy.
   */
  public static boolean keepGps(long timeDeltaMs, float metersPerSecond, float maxAccuracy) {
    return timeDeltaMs >= 0 && timeDeltaMs <= 1_500_000_000L
        && Float.isFinite(metersPerSecond) && metersPerSecond >= 0f && metersPerSecond <= 25f
        && Float.isFinite(maxAccuracy) && metersPerSecond <= maxAccuracy;
  }

  /**
   * Returns 0 unless the distance lies in (0, 30]. Otherwise it returns 80 at 12 km/h or more and
   * 120 below that.
   */
  public static int duration(double distanceToTarget, double speedKmh) {
    if (!Double.isFinite(distanceToTarget) || distanceToTarget <= 0d || distanceToTarget > 30d) return 0;
    return speedKmh >= 12d ? 80 : 120;
  }

  public static double zoom(float speed, boolean heightChanged, double current, double minimum, boolean largeText) {
    return VisualMapPolicy.zoom(speed, heightChanged, current, minimum, largeText);
  }

  public static double pitch(boolean navigating, double turn) {
    if (!navigating) return 0d;
    if (!Double.isFinite(turn)) turn = 0d;
    // Adds 0.4 per unit of positive turn and caps the result at 62. Turn 10 gives 56, turn 25 or
    // more gives 62, and negative turns give 52.
    return Geo.clamp(52d + Math.max(0d, turn) * 0.4d, 52d, 62d);
  }

  /**
   * Moves the fraction, clamped to [0, 1], of the angle delta and rewraps the result.
   */
  public static double longitude(double cameraLongitude, double increment, double fraction) {
    return MapGesturePolicy.wrapLongitude(
        cameraLongitude + FollowPolicy.angleDelta(cameraLongitude, increment) * Geo.clamp(fraction, 0d, 1d));
  }
}
