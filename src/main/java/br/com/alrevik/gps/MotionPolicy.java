package br.com.alrevik.gps;

public final class MotionPolicy {
  private MotionPolicy() {}

  /**
   * Rejects NaN and infinite values. Accepts a GPS fix age of 0 to 1.5e9 ns and a GPS accuracy of
   * 0 to 25 m that also does not exceed the candidate's accuracy.
   */
  public static boolean keepGps(long ageNanos, float gpsAccuracy, float candidateAccuracy) {
    return ageNanos >= 0 && ageNanos <= 1_500_000_000L
        && Float.isFinite(gpsAccuracy) && gpsAccuracy >= 0f && gpsAccuracy <= 25f
        && Float.isFinite(candidateAccuracy) && gpsAccuracy <= candidateAccuracy;
  }

  /**
   * Returns 0 unless the distance lies in (0, 30]. Otherwise it returns 80 at 12 km/h or more and
   * 120 below that.
   */
  public static int duration(double distanceToTarget, double speedKmh) {
    if (!Double.isFinite(distanceToTarget) || distanceToTarget <= 0d || distanceToTarget > 30d) return 0;
    return speedKmh >= 12d ? 80 : 120;
  }

  public static double zoom(float density, boolean intersection, double speedKmh, double maneuverDistance, boolean reliableGuidance) {
    return VisualMapPolicy.zoom(density, intersection, speedKmh, maneuverDistance, reliableGuidance);
  }

  public static double pitch(boolean intersection, double speedKmh) {
    if (!intersection) return 0d;
    if (!Double.isFinite(speedKmh)) speedKmh = 0d;
    // Adds 0.4 per km/h of positive speed and caps the result at 62. Speed 10 gives 56, speed 25
    // or more gives 62, and negative speeds give 52.
    return Geo.clamp(52d + Math.max(0d, speedKmh) * 0.4d, 52d, 62d);
  }

  /**
   * Moves the fraction, clamped to [0, 1], of the angle delta and rewraps the result.
   */
  public static double longitude(double cameraLongitude, double targetLongitude, double fraction) {
    return MapGesturePolicy.wrapLongitude(
        cameraLongitude + FollowPolicy.angleDelta(cameraLongitude, targetLongitude) * Geo.clamp(fraction, 0d, 1d));
  }
}
