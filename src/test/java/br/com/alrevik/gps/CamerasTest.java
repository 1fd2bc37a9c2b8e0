/*
 * Robolectric test of camera data. It checks CameraTags deciding which tag sets are cameras or
 * red-light signals and reading limits and directions. It checks that MainActivity.addCamera keys
 * cameras by node id, and that live cameras merge with the bundled regional list and with saved
 * local ones.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
    @Test public void tagsDecideCamerasSignalsLimitsAndDirections() {
        // In order: the highway, enforcement and traffic_signals:enforcement tags.
        assertTrue(CameraTags.isCamera("speed_camera", "", ""));
        assertTrue(CameraTags.isCamera("", "maxspeed", ""));
        assertTrue(CameraTags.isCamera("traffic_signals", "", "yes"));
        // Plain traffic signals are not cameras, and a third value of "no" or "2" makes the result
        // false.
        assertFalse(CameraTags.isCamera("traffic_signals", "", ""));
        assertFalse(CameraTags.isCamera("speed_camera", "", "no"));
        assertFalse(CameraTags.isCamera("", "traffic_signals", "2"));
        assertTrue(CameraTags.isSignal("red_light", ""));
        assertEquals("50", CameraTags.limit("50 km/h"));
        // A limit of 250 gives an empty string, and a non-numeric direction gives NaN.
        assertEquals("", CameraTags.limit("250"));
        assertEquals(90, CameraTags.direction("90"), 0);
        assertTrue(Double.isNaN(CameraTags.direction("N")));
    }

    @Test public void overpassElementsBecomeCamerasAtTheirNodes() throws Exception {
        Map<String, MainActivity.Cam> cams = new LinkedHashMap<>();
        JSONObject device = new JSONObject().put("id", 7).put("lat", -8.05).put("lon", -34.87);
        // The tags may come as the third or the fourth argument. Node 8, a plain signal, is
        // skipped, so the LinkedHashMap keeps node:7 and node:9 in insertion order.
        MainActivity.addCamera(cams, device, null, new JSONObject().put("enforcement", "traffic_signals").put("maxspeed", "40"));
        MainActivity.addCamera(cams, new JSONObject().put("id", 8).put("lat", -8.06).put("lon", -34.88), new JSONObject().put("highway", "traffic_signals"), null);
        MainActivity.addCamera(cams, new JSONObject().put("id", 9).put("lat", -8.07).put("lon", -34.89), new JSONObject().put("highway", "speed_camera").put("direction", "180"), null);
        assertEquals(List.of("node:7", "node:9"), new ArrayList<>(cams.keySet()));
        assertTrue(cams.get("node:7").signal); assertEquals("40", cams.get("node:7").limit); assertEquals(-8.05, cams.get("node:7").lat, 0);
        assertFalse(cams.get("node:9").signal); assertEquals(180, cams.get("node:9").direction, 0);
        assertFalse(MainActivity.cameraTags(null));
    }

    static MainActivity.Cam cam(String key, double lat, double lon, boolean signal) {
        MainActivity.Cam cam = new MainActivity.Cam(); cam.key = key; cam.lat = lat; cam.lon = lon; cam.signal = signal; return cam;
    }

    @Test public void liveRegionalAndLocalCamerasMerge() {
        Context context = RuntimeEnvironment.getApplication();
        // Five regional cameras are bundled with the test resources.
        assertEquals(5, RegionalCameras.load(context).size());
        List<MainActivity.Cam> live = List.of(cam("node:4401001", -8.0574, -34.8989, false), cam("node:99", -8.11371, -34.89531, true),
                cam("node:98", -8.11371, -34.89531, false), cam("local:x", -8.0, -34.8, false));
        List<MainActivity.Cam> merged = RegionalCameras.merge(context, live);
        // Six entries remain, with neither node:99 nor the local: entry among them. The first has
        // node:4401001's latitude.
        assertEquals(6, merged.size());
        assertEquals(-8.0574, merged.get(0).lat, 0);
        assertTrue(merged.stream().noneMatch(c -> c.key.equals("node:99") || c.key.startsWith("local:")));
        LocalCameras.save(context, List.of(cam("local:a", -8.06, -34.87, false)));
        List<MainActivity.Cam> withLocal = LocalCameras.merge(context, live);
        // The saved local:a comes last, after six entries.
        assertEquals(7, withLocal.size());
        assertEquals("local:a", withLocal.get(6).key);
        // A camera saved with no direction loads back with NaN.
        assertTrue(Double.isNaN(LocalCameras.load(context).get(0).direction));
    }
}
