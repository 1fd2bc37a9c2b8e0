/*
 * Reads the bundled regional camera list from a raw JSON resource once, caches it, and combines it
 * with live camera lists. load parses the file on its first call under the class lock and stores
 * an unmodifiable snapshot that later calls copy. summary and merge both start from load, so the
 * resource is read at most once per process.
 */
package br.com.alrevik.gps;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RegionalCameras {
  private static List<MainActivity.Cam> snapshot;

  static synchronized List<MainActivity.Cam> load(Context context) {
    if (snapshot == null) {
      List<MainActivity.Cam> values = new ArrayList<>();
      // A missing resource gives identifier 0, which makes openRawResource throw; the catch below
      // then leaves an empty list to be cached.
      try (InputStream input = context.getResources().openRawResource(
          context.getResources().getIdentifier("regional_cameras", "raw", context.getPackageName()))) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        JSONArray array = new JSONObject(new String(output.toByteArray(), "UTF-8")).getJSONArray("cameras");
        for (int i = 0; i < array.length(); i++) {
          JSONObject item = array.getJSONObject(i);
          MainActivity.Cam camera = new MainActivity.Cam();
          // getString and getDouble throw when their field is missing, which ends the loop;
          // cameras parsed before that entry are still cached.
          camera.key = item.getString("key");
          camera.city = item.optString("city");
          camera.address = item.optString("address");
          camera.source = item.optString("source");
          camera.kind = item.optString("kind");
          camera.lat = item.getDouble("lat");
          camera.lon = item.getDouble("lon");
          camera.signal = item.optBoolean("signal");
          camera.limit = CameraTags.limit(item.optString("limit"));
          camera.direction = CameraTags.direction(item.optString("direction"));
          if (Geo.valid(camera.lat, camera.lon)) values.add(camera);
        }
      } catch (Exception error) {
        Log.w("AlreVik", "Base regional indisponível", error);
      }
      // Assigned even after a failure, so a broken resource is never read again.
      snapshot = Collections.unmodifiableList(values);
    }
    // Copies the list, not the Cam objects, so callers may reorder or add entries but edits to a
    // camera are shared.
    return new ArrayList<>(snapshot);
  }

  static String summary(Context context) {
    List<MainActivity.Cam> cameras = load(context);
    int enforcement = 0;
    Set<String> cities = new HashSet<>();
    for (MainActivity.Cam camera : cameras) {
      if (camera.signal) enforcement++;
      if (!camera.city.isEmpty()) cities.add(camera.city);
    }
    return cameras.size() + " registros na base · " + enforcement
        + " de fiscalização semafórica/mista · " + cities.size()
        + " municípios identificados. Consulta feita para todo Pernambuco, mas cobertura parcial: não significa todos os radares nem todas as cidades.";
  }

  /**
   * Regional cameras come first in file order. Each live camera is then kept unless its key starts
   * with local: or an already merged camera with the same signal flag lies closer than 12 by
   * Geo.distance. Live cameras added earlier take part in that check for later ones.
   */
  static List<MainActivity.Cam> merge(Context context, List<MainActivity.Cam> liveCameras) {
    Map<String, MainActivity.Cam> merged = new LinkedHashMap<>();
    for (MainActivity.Cam cam : load(context)) merged.put(cam.key, cam);
    for (MainActivity.Cam live : liveCameras) {
      if (live.key.startsWith("local:")) continue;
      MainActivity.Cam existing = merged.get(live.key);
      // A regional entry whose key starts with node: is replaced by the live one with the same
      // key, and LinkedHashMap keeps its original position.
      if (existing != null && existing.key.startsWith("node:")) {
        merged.put(live.key, live);
        continue;
      }
      boolean nearbyDuplicate = false;
      for (MainActivity.Cam known : merged.values()) {
        if (known.signal == live.signal
            && Geo.distance(known.lat, known.lon, live.lat, live.lon) < 12) {
          nearbyDuplicate = true;
          break;
        }
      }
      if (!nearbyDuplicate) merged.put(live.key, live);
    }
    return new ArrayList<>(merged.values());
  }
}
