/*
 * Picks the legal speed at a position from a list of ways. The closest way whose snap lies within
 * a search radius wins, but only if every other way snapping nearly as close yields the same
 * speed. For each way, applicable reads the maxspeed tags and picks the value for the direction of
 * travel when a heading is known. number normalises that value to a whole-number string,
 * converting mph to km/h. An empty string means no answer.
 */
package br.com.alrevik.gps;

import java.util.List;
import java.util.Locale;

/** Resolve a legal speed only for the nearest unambiguous OSM-snapped candidate. */
public final class RoadSpeed {
  public static class Way {
    public double[][] points;
    public String base = "";
    public String forward = "";
    public String backward = "";
    public String oneway = "";
    public boolean conditional;
  }

  public static String resolve(List<Way> ways, double latitude, double longitude,
      double movementHeading, boolean heading, double accuracyMeters) {
    if (ways == null || !Geo.valid(latitude, longitude)) return "";
    // Radius follows the fix accuracy clamped to 10..22, and NaN or negative accuracy uses 10;
    // accuracy 30 gives 22 and accuracy 4 gives 10.
    double radius = Math.min(22, Math.max(10, Double.isNaN(accuracyMeters)
        || accuracyMeters < 0 ? 10 : accuracyMeters));
    Match best = null;
    for (Way way : ways) {
      if (way == null || way.points == null || way.points.length < 2) continue;
      // Cumulative lengths are rebuilt for every way on every call, in both loops.
      double[] cumulative = lengths(way.points);
      Geo.Snap snap = Geo.snap(latitude, longitude, way.points, cumulative, 0,
          way.points.length - 1);
      if (snap.index < 0 || snap.distance > radius) continue;
      Match candidate = new Match();
      candidate.way = way;
      candidate.snap = snap;
      candidate.speed = applicable(way, snap.bearing, movementHeading, heading);
      // Strict comparison means a tie keeps the earlier way.
      if (best == null || snap.distance < best.snap.distance) best = candidate;
    }
    if (best == null) return "";

    // Ways snapping within this margin of the best count as rivals: radius 10 gives 2.5, raised to
    // 3; radius 22 gives 5.5.
    double ambiguity = Math.max(3, Math.min(6, radius * 0.25));
    for (Way way : ways) {
      if (way == null || way == best.way || way.points == null || way.points.length < 2) continue;
      double[] cumulative = lengths(way.points);
      Geo.Snap snap = Geo.snap(latitude, longitude, way.points, cumulative, 0,
          way.points.length - 1);
      if (snap.index < 0 || snap.distance > radius
          || snap.distance - best.snap.distance > ambiguity) continue;
      String nearbySpeed = applicable(way, snap.bearing, movementHeading, heading);
      // Any rival with a different speed, including an empty one, makes the whole result empty.
      if (!same(best.speed, nearbySpeed)) return "";
    }
    return best.speed;
  }

  private static final class Match {
    Way way;
    Geo.Snap snap;
    String speed;
  }

  /**
   * Running distance along the polyline; malformed points or NaN distances add 0 so one bad point
   * does not turn every later sum into NaN.
   */
  private static double[] lengths(double[][] points) {
    double[] result = new double[points.length];
    for (int i = 1; i < points.length; i++) {
      double segment = points[i - 1] == null || points[i] == null || points[i - 1].length < 2
          || points[i].length < 2 ? 0
          : Geo.distance(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1]);
      result[i] = result[i - 1] + (Double.isNaN(segment) ? 0 : segment);
    }
    return result;
  }

  private static String applicable(Way way, double wayBearing, double movementHeading,
      boolean heading) {
    if (way.conditional) return "";
    String base = number(way.base);
    String forward = number(way.forward);
    String backward = number(way.backward);
    boolean forwardConflict = !empty(way.forward) && !same(base, forward);
    boolean backwardConflict = !empty(way.backward) && !same(base, backward);
    // Without a heading, any directional tag that differs from the base makes the answer empty;
    // maxspeed 60 with maxspeed:forward 40 gives empty.
    if (!heading) return forwardConflict || backwardConflict ? "" : base;
    double forwardDelta = Geo.angle(movementHeading, wayBearing);
    // Movement is compared with the way bearing and its opposite; a heading more than 45 from
    // both, such as crossing at a right angle, gives no answer.
    double backwardDelta = Geo.angle(movementHeading, (wayBearing + 180) % 360);
    boolean alignedForward = forwardDelta <= 45;
    boolean alignedBackward = backwardDelta <= 45;
    if (!alignedForward && !alignedBackward) return "";
    // Travel against a oneway tag, forward on -1 or backward on yes, true or 1, gives no answer.
    if (alignedForward && isReverseOnly(way.oneway)) return "";
    if (alignedBackward && isForwardOnly(way.oneway)) return "";
    // A present directional tag replaces the base; if it does not parse, the result is empty
    // rather than the base.
    return alignedForward ? (!empty(way.forward) ? forward : base)
        : (!empty(way.backward) ? backward : base);
  }

  private static boolean isForwardOnly(String value) {
    String clean = clean(value);
    return "yes".equals(clean) || "true".equals(clean) || "1".equals(clean);
  }

  private static boolean isReverseOnly(String value) {
    return "-1".equals(clean(value));
  }

  private static boolean empty(String value) { return value == null || value.trim().length() == 0; }
  /**
   * Callers pass only results of number or applicable, which are never null.
   */
  private static boolean same(String left, String right) { return left.equals(right); }
  private static String clean(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.US);
  }

  /**
   * Examples: 30 mph becomes 48.28 and rounds to 48, 50 km/h gives 50, and 50,5 or none give
   * empty.
   */
  private static String number(String value) {
    String clean = clean(value);
    if (clean.length() == 0 || "signals".equals(clean) || "variable".equals(clean)
        || "none".equals(clean) || "national".equals(clean) || "unlimited".equals(clean)) return "";
    boolean mph = clean.endsWith("mph");
    if (mph) clean = clean.substring(0, clean.length() - 3).trim();
    else if (clean.endsWith("km/h")) clean = clean.substring(0, clean.length() - 4).trim();
    else if (clean.endsWith("kmh")) clean = clean.substring(0, clean.length() - 3).trim();
    // Only plain decimal digits pass, so negatives, commas and leftover units are rejected before
    // parsing.
    if (!clean.matches("[0-9]+(?:\\.[0-9]+)?")) return "";
    try {
      double parsed = Double.parseDouble(clean) * (mph ? 1.609344 : 1);
      return Double.isFinite(parsed) && parsed > 0 ? String.valueOf(Math.round(parsed)) : "";
    } catch (NumberFormatException ignored) { return ""; }
  }

  private RoadSpeed() {}
}
