/*
 * Filters route candidates to those with finite positive distance and duration and at least two
 * valid points. It sorts them by distance, then duration, and keeps up to three whose point lists
 * differ. A null list gives an empty result.
 */
package br.com.alrevik.gps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Keeps distinct valid route candidates, shortest first, and caps the comparison to three. */
public final class RouteAlternatives {
  public static List<MainActivity.Route> choose(List<MainActivity.Route> candidates) {
    List<MainActivity.Route> sorted = new ArrayList<>();
    List<MainActivity.Route> unique = new ArrayList<>();
    if (candidates == null) return unique;
    for (MainActivity.Route route : candidates) {
      if (route == null || !Double.isFinite(route.duration) || route.duration <= 0
          || !Double.isFinite(route.distance) || route.distance <= 0
          || route.points == null || route.points.length < 2) continue;
      boolean valid = true;
      for (double[] point : route.points) {
        // One invalid point rejects the whole route.
        if (point == null || point.length < 2 || !Geo.valid(point[0], point[1])) {
          valid = false;
          break;
        }
      }
      if (valid) sorted.add(route);
    }
    sorted.sort(Comparator.comparingDouble((MainActivity.Route route) -> route.distance)
        .thenComparingDouble(route -> route.duration));
    for (MainActivity.Route route : sorted) {
      boolean duplicate = false;
      for (MainActivity.Route kept : unique) {
        // Only identical point arrays count as duplicates, so routes differing by a single point
        // are both kept; of identical ones, the earlier in sorted order stays.
        if (Arrays.deepEquals(kept.points, route.points)) {
          duplicate = true;
          break;
        }
      }
      if (!duplicate) unique.add(route);
      if (unique.size() == 3) break;
    }
    return unique;
  }

  private RouteAlternatives() {}
}
