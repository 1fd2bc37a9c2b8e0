/*
 * Stand-in for the outside services the app calls: OSRM routing (routing.openstreetmap.de),
 * Overpass (overpass-api.de, overpass.kumi.systems), Nominatim search (nominatim.openstreetmap.org),
 * the update channel (app-updates.example) and OSM raster tiles (tile.openstreetmap.org). One HTTPS
 * server on 127.0.0.1:443 answers by Host header from the small data files beside it. The JVM
 * reaches it through -Djdk.net.hosts.file=stubs/hosts and a trust store the build makes.
 * System properties set by a test's own call change it: "services.fail" (a host that answers 500)
 * "services.sha256" (a hash the update manifest gives instead of the payload's) and
 * "services.minimum" (the minimum version code it requires instead of the settings file's).
 */
package outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Services {
    static final String DATA = "stubs/services/";
    static final double SPEED = 40 / 3.6, STEP = 25;

    private Services() { }

    /** Starts the server once per JVM; a second start finds it running. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("services.running") != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer server;
        try { server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16); }
        catch (BindException running) { System.setProperty("services.running", "elsewhere"); return; }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "services"); thread.setDaemon(true); return thread; }));
        server.createContext("/", Services::handle);
        server.start();
        System.setProperty("services.running", "127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals(System.getProperty("services.fail"))) { send(exchange, 500, "text/plain", "falha simulada".getBytes(StandardCharsets.UTF_8)); return; }
            if (host.equals("routing.openstreetmap.de") && path.startsWith("/routed-car/route/v1/driving/")) json(exchange, routes(path));
            else if (host.startsWith("overpass") && path.equals("/api/interpreter")) json(exchange, overpass(form(exchange).get("data")));
            else if (host.equals("nominatim.openstreetmap.org") && path.equals("/search")) json(exchange, search(query(exchange.getRequestURI().getRawQuery())));
            else if (host.equals("app-updates.example") && path.equals("/rumo/update.json")) json(exchange, manifest());
            else if (host.equals("app-updates.example") && path.equals("/rumo/rumo-" + update().getProperty("versionCode") + ".apk")) send(exchange, 200, "application/vnd.android.package-archive", apk());
            else if (host.equals("tile.openstreetmap.org") && path.matches("/\\d+/\\d+/\\d+\\.png")) tile(exchange, path);
            else send(exchange, 404, "text/plain", "não encontrado".getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            // Any failure answers 400 in plain text; OSRM, Overpass and Nominatim report errors in
            // their own formats.
            send(exchange, 400, "text/plain", String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void json(HttpExchange exchange, Object body) throws IOException { send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8)); }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    static Map<String, String> form(HttpExchange exchange) throws Exception {
        return query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static String read(String file) throws IOException { return new String(Files.readAllBytes(Paths.get(DATA + file)), StandardCharsets.UTF_8); }

    static double distance(double aLat, double aLon, double bLat, double bLon) {
        double dLat = Math.toRadians(bLat - aLat), dLon = Math.toRadians(bLon - aLon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double bearing(double[] a, double[] b) {
        double y = Math.sin(Math.toRadians(b[1] - a[1])) * Math.cos(Math.toRadians(b[0]));
        double x = Math.cos(Math.toRadians(a[0])) * Math.sin(Math.toRadians(b[0])) - Math.sin(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.cos(Math.toRadians(b[1] - a[1]));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Routing: the straight path and the two L-shaped ones between the two coordinates. */
    static JSONObject routes(String path) throws Exception {
        String[] ends = path.substring(path.lastIndexOf('/') + 1).split(";");
        String[] from = ends[0].split(","), to = ends[1].split(",");
        double[] a = {Double.parseDouble(from[1]), Double.parseDouble(from[0])}, b = {Double.parseDouble(to[1]), Double.parseDouble(to[0])};
        if (distance(a[0], a[1], b[0], b[1]) < 1) return new JSONObject().put("code", "NoRoute").put("message", "Sem caminho");
        // Up to three routes come back whatever the alternatives parameter says; OSRM returns
        // alternatives only when asked for them.
        List<double[][]> shapes = new ArrayList<>();
        shapes.add(new double[][]{a, b});
        for (double[] corner : new double[][]{{b[0], a[1]}, {a[0], b[1]}})
            if (distance(a[0], a[1], corner[0], corner[1]) > 1 && distance(corner[0], corner[1], b[0], b[1]) > 1) shapes.add(new double[][]{a, corner, b});
        JSONArray routes = new JSONArray();
        for (double[][] shape : shapes) routes.put(route(shape));
        return new JSONObject().put("code", "Ok").put("routes", routes).put("waypoints", new JSONArray()
                .put(new JSONObject().put("location", new JSONArray().put(a[1]).put(a[0])))
                .put(new JSONObject().put("location", new JSONArray().put(b[1]).put(b[0]))));
    }

    static JSONObject route(double[][] shape) throws Exception {
        // Step geometry is always GeoJSON, steps are always present and the route has no overall
        // geometry, whatever the request asks; OSRM defaults to encoded polyline geometry, sends
        // steps only when steps=true and gives an overview geometry unless overview=false.
        JSONArray steps = new JSONArray(); double total = 0; List<String> names = new ArrayList<>();
        for (int i = 0; i + 1 < shape.length; i++) {
            double[] start = shape[i], end = shape[i + 1];
            double length = distance(start[0], start[1], end[0], end[1]), heading = bearing(start, end);
            JSONArray coordinates = new JSONArray();
            int parts = Math.max(1, (int) Math.ceil(length / STEP));
            for (int p = 0; p <= parts; p++)
                coordinates.put(new JSONArray().put(start[1] + (end[1] - start[1]) * p / parts).put(start[0] + (end[0] - start[0]) * p / parts));
            // Street names are made from the heading; OSRM uses the names of the roads taken.
            String name = "Via " + new String[]{"Norte", "Leste", "Sul", "Oeste"}[(int) Math.round(heading / 90) % 4];
            names.add(name);
            JSONObject maneuver = new JSONObject().put("location", new JSONArray().put(start[1]).put(start[0])).put("bearing_after", Math.round(heading));
            if (i == 0) maneuver.put("type", "depart");
            else maneuver.put("type", "turn").put("modifier", modifier(bearing(shape[i - 1], start), heading));
            // Durations assume one constant speed; OSRM times each road by its own speed.
            steps.put(new JSONObject().put("name", name).put("distance", length).put("duration", length / SPEED)
                    .put("maneuver", maneuver).put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coordinates)));
            total += length;
        }
        double[] end = shape[shape.length - 1];
        JSONArray point = new JSONArray().put(end[1]).put(end[0]);
        steps.put(new JSONObject().put("name", names.get(names.size() - 1)).put("distance", 0).put("duration", 0)
                .put("maneuver", new JSONObject().put("type", "arrive").put("location", point))
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", new JSONArray().put(point).put(point))));
        JSONObject leg = new JSONObject().put("summary", String.join(", ", names)).put("distance", total).put("duration", total / SPEED).put("steps", steps);
        return new JSONObject().put("distance", total).put("duration", total / SPEED).put("legs", new JSONArray().put(leg));
    }

    static String modifier(double before, double after) {
        double turn = ((after - before) % 360 + 540) % 360 - 180, size = Math.abs(turn);
        if (size < 15) return "straight";
        if (size > 170) return "uturn";
        String side = turn > 0 ? "right" : "left";
        return size < 45 ? "slight " + side : size > 135 ? "sharp " + side : side;
    }

    /** Overpass: the ways, or the camera nodes and enforcement relations, within the query's around: radius. */
    static JSONObject overpass(String query) throws Exception {
        if (query == null) throw new IllegalArgumentException("data ausente");
        // Only the first around: filter is read and the rest of the query is not evaluated;
        // Overpass runs the full query language, including its output statements.
        Matcher around = Pattern.compile("around:([0-9.]+),(-?[0-9.]+),(-?[0-9.]+)").matcher(query);
        if (!around.find()) throw new IllegalArgumentException("consulta sem around:");
        double radius = Double.parseDouble(around.group(1)), lat = Double.parseDouble(around.group(2)), lon = Double.parseDouble(around.group(3));
        JSONArray data = new JSONObject(read("osm.json")).getJSONArray("elements"), out = new JSONArray();
        Map<Long, JSONObject> nodes = new LinkedHashMap<>();
        for (int i = 0; i < data.length(); i++) if ("node".equals(data.getJSONObject(i).getString("type"))) nodes.put(data.getJSONObject(i).getLong("id"), data.getJSONObject(i));
        boolean ways = query.contains("way(around");
        Set<Long> devices = new HashSet<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject element = data.getJSONObject(i), tags = element.optJSONObject("tags");
            String type = element.getString("type");
            if (ways) {
                if (!type.equals("way") || tags == null || !tags.has("highway") || "yes".equals(tags.optString("area"))) continue;
                JSONArray geometry = element.getJSONArray("geometry"); boolean near = false;
                for (int p = 0; p < geometry.length() && !near; p++)
                    near = distance(lat, lon, geometry.getJSONObject(p).getDouble("lat"), geometry.getJSONObject(p).getDouble("lon")) <= radius;
                if (near) out.put(element);
            } else if (type.equals("node") && tags != null && ("speed_camera".equals(tags.optString("highway")) || tags.has("traffic_signals:enforcement") || enforcement(tags))) {
                if (distance(lat, lon, element.getDouble("lat"), element.getDouble("lon")) <= radius) devices.add(element.getLong("id"));
            } else if (type.equals("relation") && tags != null && enforcement(tags)) {
                JSONArray members = element.getJSONArray("members"); boolean near = false;
                for (int m = 0; m < members.length(); m++) {
                    JSONObject node = nodes.get(members.getJSONObject(m).getLong("ref"));
                    near |= node != null && distance(lat, lon, node.getDouble("lat"), node.getDouble("lon")) <= radius;
                }
                if (!near) continue;
                out.put(element);
                for (int m = 0; m < members.length(); m++) devices.add(members.getJSONObject(m).getLong("ref"));
            }
        }
        for (long id : devices) if (nodes.containsKey(id)) out.put(nodes.get(id));
        return new JSONObject().put("version", 0.6).put("generator", "Overpass stand-in").put("elements", out);
    }

    static boolean enforcement(JSONObject tags) { return tags.optString("enforcement").matches("maxspeed|traffic_signals|red_light"); }

    static String words(String text) {
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^a-z0-9 ]", " ").trim();
    }

    /** Nominatim: the places whose address holds every word of q, inside the viewbox when bounded=1. */
    static JSONArray search(Map<String, String> params) throws Exception {
        String q = params.getOrDefault("q", "");
        if (q.isBlank()) throw new IllegalArgumentException("q ausente");
        String[] box = params.getOrDefault("viewbox", "").split(",");
        boolean bounded = "1".equals(params.get("bounded")) && box.length == 4;
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        JSONArray places = new JSONArray(read("places.json")), out = new JSONArray();
        // Whole words are matched in file order; Nominatim searches its own index and ranks
        // results by importance.
        for (int i = 0; i < places.length() && out.length() < limit; i++) {
            JSONObject place = places.getJSONObject(i);
            String address = " " + words(place.getString("display_name")) + " ";
            boolean all = true;
            for (String word : words(q).split("\\s+")) all &= address.contains(" " + word + " ");
            double lat = place.getDouble("lat"), lon = place.getDouble("lon");
            if (bounded) {
                double x1 = Double.parseDouble(box[0]), y1 = Double.parseDouble(box[1]), x2 = Double.parseDouble(box[2]), y2 = Double.parseDouble(box[3]);
                all &= lon >= Math.min(x1, x2) && lon <= Math.max(x1, x2) && lat >= Math.min(y1, y2) && lat <= Math.max(y1, y2);
            }
            if (all) out.put(new JSONObject().put("place_id", 100 + i).put("lat", String.valueOf(lat)).put("lon", String.valueOf(lon))
                    .put("name", place.getString("name")).put("display_name", place.getString("display_name"))
                    .put("category", "highway").put("type", place.getString("type")).put("addresstype", "road"));
        }
        return out;
    }

    static Properties update() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(DATA + "update.properties")) { settings.load(in); }
        return settings;
    }

    /** The APK payload of the offered version. */
    static byte[] apk() throws IOException {
        Properties settings = update();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; out.size() < 48 * 1024; i++)
            out.write(("Rumo " + settings.getProperty("versionName") + " build " + settings.getProperty("versionCode") + " bloco " + i + "\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    static JSONObject manifest() throws Exception {
        Properties settings = update(); byte[] payload = apk();
        StringBuilder hash = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(payload)) hash.append(String.format("%02x", value));
        String version = settings.getProperty("versionCode");
        return new JSONObject().put("versionCode", Long.parseLong(version)).put("versionName", settings.getProperty("versionName"))
                .put("minimumVersionCode", Long.parseLong(System.getProperty("services.minimum", settings.getProperty("minimumVersionCode", "0"))))
                .put("apk", "https://app-updates.example/rumo/rumo-" + version + ".apk")
                .put("sha256", System.getProperty("services.sha256", hash.toString())).put("size", payload.length);
    }

    /** A generated 256 px tile, its colour from z/x/y, with an ETag and a week of Cache-Control. */
    static void tile(HttpExchange exchange, String path) throws IOException {
        String[] zxy = path.substring(1, path.length() - 4).split("/");
        String etag = "\"" + Integer.toHexString(path.hashCode()) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Cache-Control", "max-age=604800");
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) { exchange.sendResponseHeaders(304, -1); exchange.close(); return; }
        // A flat two-colour checkerboard rather than map imagery; OpenStreetMap tiles show the
        // rendered map.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        int shade = (Integer.parseInt(zxy[1]) + Integer.parseInt(zxy[2])) % 2 == 0 ? 0xedf0eb : 0xcfe0c7;
        java.awt.Graphics2D g = image.createGraphics(); g.setColor(new Color(shade)); g.fillRect(0, 0, 256, 256); g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream(); ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }
}
