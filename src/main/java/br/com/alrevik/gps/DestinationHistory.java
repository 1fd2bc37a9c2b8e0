/*
 * Keeps recent destinations as immutable Item values and stores each one as a single
 * pipe-separated line. Lists are edited by returning new ones: push puts a selection first and
 * trims to a maximum, remove filters it out, and replace swaps by id. Two items count as the same
 * place when their ids match or Geo.distance between them is at most 3.0.
 */
package br.com.alrevik.gps;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Histórico puro de destinos. */
public final class DestinationHistory {
    private DestinationHistory() { }

    public static final class Item {
        public final String id;
        public final String name;
        public final double lat;
        public final double lon;
        public final String tag;
        public final String vehicle;
        public final String fuel;
        public final long when;
        public final double distance;
        public final double cost;

        /**
         * Gets a fresh random id, an empty tag, vehicle and fuel, the current time, and zero
         * distance and cost.
         */
        public Item(String name, double lat, double lon) {
            this(UUID.randomUUID().toString(), name, lat, lon, "", "", "",
                    System.currentTimeMillis(), 0.0, 0.0);
        }

        public Item(String id, String name, double lat, double lon, String tag,
                    String vehicle, String fuel, long when, double distance, double cost) {
            // A null or empty id gets a new random UUID and null strings become empty, so later
            // equals and trim calls on these fields have a value to work on.
            this.id = id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
            this.name = name == null ? "" : name;
            this.lat = lat; this.lon = lon;
            this.tag = tag == null ? "" : tag;
            this.vehicle = vehicle == null ? "" : vehicle;
            this.fuel = fuel == null ? "" : fuel;
            this.when = when; this.distance = distance; this.cost = cost;
        }

        /**
         * Keeps the id, so replace can swap the edited copy into a list.
         */
        public Item withTag(String value) {
            return new Item(id, name, lat, lon, value, vehicle, fuel,
                    when, distance, cost);
        }

        public Item withName(String value) {
            return new Item(id, value, lat, lon, tag, vehicle, fuel,
                    when, distance, cost);
        }
    }

    private static String urlDecode(String s) throws Exception {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String urlEncode(String s) throws Exception {
        // URL-encoding turns '|' into %7C, so a name like "Casa|Praia" cannot split a record. The
        // numeric fields print through Double.toString and Long.toString, which never contain '|'.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    public static String encode(Item item) {
        try {
            return urlEncode(item.id) + '|' + urlEncode(item.name) + '|'
                    + item.lat + '|' + item.lon + '|'
                    + urlEncode(item.tag) + '|' + urlEncode(item.vehicle) + '|'
                    + urlEncode(item.fuel) + '|' + item.when + '|'
                    + item.distance + '|' + item.cost;
        } catch (Exception ignored) {
            return "";
        }
    }

    public static Item decode(String value) {
        if (value == null) return null;
        try {
            // The -1 limit keeps trailing empty fields, so the field count reflects every
            // separator.
            String[] p = value.split("\\|", -1);
            // A three-field line is read as name|lat|lon and gets a new id and the current time.
            if (p.length == 3) {
                double lat = Double.parseDouble(p[1]);
                double lon = Double.parseDouble(p[2]);
                if (!Geo.valid(lat, lon) || urlDecode(p[0]).trim().isEmpty()) return null;
                return new Item(urlDecode(p[0]), lat, lon);
            }
            if (p.length != 10) return null;
            double lat = Double.parseDouble(p[2]);
            double lon = Double.parseDouble(p[3]);
            if (!Geo.valid(lat, lon)) return null;
            String name = urlDecode(p[1]);
            if (name.trim().isEmpty()) return null;
            // Any parse or decode failure among these ten fields makes the whole line null.
            return new Item(urlDecode(p[0]), name, lat, lon,
                    urlDecode(p[4]), urlDecode(p[5]), urlDecode(p[6]),
                    Long.parseLong(p[7]),
                    Double.parseDouble(p[8]), Double.parseDouble(p[9]));
        } catch (Exception ignored) {
            return null;
        }
    }

    public static List<Item> push(List<Item> existing, Item selected, int maximum) {
        ArrayList<Item> out = new ArrayList<>();
        if (maximum <= 0) return out;
        // The selection goes first. Existing items follow in order, skipping invalid ones and
        // duplicates of the selection, until maximum is reached. For example, maximum 3, existing
        // [A, B, C] and selected D give [D, A, B].
        if (valid(selected)) out.add(selected);
        if (existing == null) return out;
        for (Item item : existing) {
            if (!valid(item) || same(item, selected)
                    || out.size() >= maximum) continue;
            out.add(item);
        }
        return out;
    }

    private static boolean same(Item left, Item right) {
        return left != null && right != null
                && (left.id.equals(right.id) || Geo.distance(left.lat, left.lon, right.lat, right.lon) <= 3.0);
    }

    private static boolean valid(Item item) {
        return item != null && !item.name.trim().isEmpty()
                && Geo.valid(item.lat, item.lon);
    }

    public static List<Item> remove(List<Item> existing, Item removed) {
        ArrayList<Item> out = new ArrayList<>();
        if (existing == null) return out;
        for (Item item : existing) {
            // Invalid items are dropped along the way; when removed is null, every valid item
            // stays.
            if (valid(item) && (removed == null || !same(item, removed))) {
                out.add(item);
            }
        }
        return out;
    }

    public static List<Item> replace(List<Item> existing, Item updated) {
        ArrayList<Item> out = new ArrayList<>();
        if (existing != null) {
            for (Item item : existing) {
                // Matching is by id only, and list order and null entries are kept. updated must
                // be non-null whenever the list holds a non-null item.
                out.add(item != null && item.id.equals(updated.id) ? updated : item);
            }
        }
        return out;
    }
}
