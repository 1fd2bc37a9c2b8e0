/*
 * Loads the bundled road speed-limit ways from a raw JSON resource into an unmodifiable list
 * cached for the process. load uses double-checked locking on a volatile field, so calls after the
 * first load return the shared list without locking. parse turns each entry of ways into a
 * RoadSpeed.Way or rejects it.
 */
package br.com.alrevik.gps;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RegionalRoadSpeeds {
  private static volatile List<RoadSpeed.Way> snapshot;

  static List<RoadSpeed.Way> load(Context context) {
    List<RoadSpeed.Way> current = snapshot;
    if (current != null) return current;
    synchronized (RegionalRoadSpeeds.class) {
      // Rechecks under the lock so that threads that waited while another thread loaded do not
      // parse the file again.
      if (snapshot != null) return snapshot;
      List<RoadSpeed.Way> values = new ArrayList<>();
      try (InputStream input = context.getResources().openRawResource(
          context.getResources().getIdentifier("pe_road_speeds", "raw", context.getPackageName()))) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        JSONObject root = new JSONObject(new String(output.toByteArray(), "UTF-8"));
        // A missing ways array gives an empty list rather than an error.
        JSONArray array = root.optJSONArray("ways");
        if (array != null) for (int i = 0; i < array.length(); i++) {
          RoadSpeed.Way way = parse(array.optJSONObject(i));
          if (way != null) values.add(way);
        }
      } catch (Exception error) {
        Log.w("AlreVik", "Base OSM de velocidades indisponível", error);
      }
      // Set even after a failure, so a broken resource is not retried; unlike RegionalCameras,
      // callers get this same list, not a copy.
      snapshot = Collections.unmodifiableList(values);
      return snapshot;
    }
  }

  private static RoadSpeed.Way parse(JSONObject item) {
    if (item == null) return null;
    JSONArray geometry = item.optJSONArray("geometry");
    // Fewer than two points cannot form a segment, so the way is dropped.
    if (geometry == null || geometry.length() < 2) return null;
    RoadSpeed.Way way = new RoadSpeed.Way();
    way.points = new double[geometry.length()][2];
    for (int i = 0; i < geometry.length(); i++) {
      JSONArray point = geometry.optJSONArray(i);
      // One malformed or out-of-range point discards the whole way, not just that point.
      if (point == null || point.length() < 2) return null;
      double latitude = point.optDouble(0, Double.NaN);
      double longitude = point.optDouble(1, Double.NaN);
      if (!Geo.valid(latitude, longitude)) return null;
      way.points[i][0] = latitude;
      way.points[i][1] = longitude;
    }
    // Missing tags become empty strings, which number in RoadSpeed turns into no value.
    way.base = item.optString("maxspeed", "");
    way.forward = item.optString("maxspeed:forward", "");
    way.backward = item.optString("maxspeed:backward", "");
    way.oneway = item.optString("oneway", "");
    way.conditional = item.optBoolean("conditional", false);
    return way;
  }

  private RegionalRoadSpeeds() {}
}
