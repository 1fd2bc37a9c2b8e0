/*
 * Decodes Mapbox Vector Tile protobuf bytes, optionally gzip-wrapped, into layers of features with
 * string tags. decode unwraps gzip and walks the top-level layer fields. layer collects names,
 * keys, values and raw feature bytes, then builds features. validateGeometry checks each command
 * stream. ProtoReader does all varint and length parsing with bounds checks, and every limit
 * breach or malformed field throws the same IllegalArgumentException.
 */
package br.com.alrevik.gps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** Dependency-free Mapbox Vector Tile reader. */
public final class VectorTile {
    /**
     * Input is capped at 4 MiB and gunzipped output at 8 MiB.
     */
    public static final int MAX_INPUT = 4 << 20, MAX_DECODED = 8 << 20;
    public static final int MAX_LAYERS = 64;
    public static final int MAX_FEATURES = 8192;
    public static final int MAX_COMMANDS = 65_536;
    public static final int MAX_TOTAL_COMMANDS = 524_288;
    public ArrayList<Layer> layers = new ArrayList<>();

    public static VectorTile decode(byte[] input) throws Exception {
        if (input == null || input.length > MAX_INPUT) throw ProtoReader.bad();
        byte[] bytes = input;
        // Gzip is detected by the 0x1f 0x8b magic bytes; other input is parsed as raw protobuf.
        if (input.length > 2 && (input[0] & 0xff) == 0x1f && (input[1] & 0xff) == 0x8b) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream gz = new GZIPInputStream(
                    new ByteArrayInputStream(input))) {
                byte[] buf = new byte[8192]; int n;
                while ((n = gz.read(buf)) != -1) {
                    // Checked before writing, so the buffer never grows past MAX_DECODED.
                    if (n > MAX_DECODED - out.size()) throw ProtoReader.bad();
                    out.write(buf, 0, n);
                }
            }
            bytes = out.toByteArray();
        }
        VectorTile tile = new VectorTile();
        ProtoReader r = new ProtoReader(bytes);
        int commands = 0;
        while (r.pos < r.end) {
            int tag = r.readUint32();
            // 0x1a is field 3 with wire type 2, the layer message.
            if (tag == 0x1a) {
                if (tile.layers.size() >= MAX_LAYERS) throw ProtoReader.bad();
                Layer layer = layer(r.bytes());
                for (Feature feature : layer.features) {
                    // Command integers are counted across all layers, not per layer.
                    commands += feature.geometry.length;
                    if (commands > MAX_TOTAL_COMMANDS) throw ProtoReader.bad();
                }
                tile.layers.add(layer);
            } else r.skip(tag & 7);
        }
        return tile;
    }

    /**
     * Feature bytes are buffered and parsed only after the whole layer, because tag indexes refer
     * to keys and values that may appear later in the message.
     */
    static Layer layer(byte[] bytes) {
        Layer layer = new Layer(); ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        ArrayList<byte[]> featureBytes = new ArrayList<>();
        ProtoReader r = new ProtoReader(bytes);
        while (r.pos < r.end) {
            int tag = r.readUint32();
            switch (tag) {
                // Field 1 is the name, 2 a feature, 3 a key, 4 a value and 5 the varint extent.
                case 0x0a: layer.name = r.str(); break;
                case 0x12:
                    if (featureBytes.size() >= MAX_FEATURES) throw ProtoReader.bad();
                    featureBytes.add(r.bytes());
                    break;
                case 0x1a:
                    if (keys.size() >= 4096) throw ProtoReader.bad();
                    keys.add(r.str());
                    break;
                case 0x22:
                    if (values.size() >= 16384) throw ProtoReader.bad();
                    values.add(value(r.bytes()));
                    break;
                case 0x28:
                    layer.extent = r.readUint32();
                    if (layer.extent <= 0 || layer.extent > 1 << 20) throw ProtoReader.bad();
                    break;
                default: r.skip(tag & 7);
            }
        }
        for (byte[] b : featureBytes) {
            ProtoReader fr = new ProtoReader(b); Feature f = new Feature(); int[] tags = new int[0];
            while (fr.pos < fr.end) {
                int tag = fr.readUint32();
                // Feature field 2 holds packed tags, 3 the varint type and 4 packed geometry.
                if (tag == 0x12) tags = fr.packed();
                else if (tag == 0x18) f.type = fr.readUint32();
                else if (tag == 0x22) f.geometry = fr.packed();
                else fr.skip(tag & 7);
            }
            // Tags must come in key/value pairs, with at most 256 pairs.
            if (tags.length % 2 != 0) throw ProtoReader.bad();
            if (tags.length > 512) throw ProtoReader.bad();
            for (int i = 0; i + 1 < tags.length; i += 2) {
                // Pairs with out-of-range indexes are silently dropped, and a repeated key keeps
                // the last value.
                if (tags[i] >= 0 && tags[i + 1] >= 0
                        && tags[i] < keys.size() && tags[i + 1] < values.size()) {
                    f.tags.put(keys.get(tags[i]), values.get(tags[i + 1]));
                }
            }
            // Features without geometry are discarded.
            if (f.geometry != null) {
                validateGeometry(f);
                layer.features.add(f);
            }
        }
        return layer;
    }

    /**
     * Each command integer holds its id in the low 3 bits and its count above them. For example, 9
     * is MoveTo with count 1 and is followed by 2 parameters.
     */
    static void validateGeometry(Feature feature) {
        if (feature.type < 1 || feature.type > 3) throw ProtoReader.bad();
        boolean moved = false;
        for (int i = 0; i < feature.geometry.length;) {
            int command = feature.geometry[i++], id = command & 7, count = command >>> 3;
            if (count == 0) throw ProtoReader.bad();
            // ClosePath takes no parameters, so i is not advanced. It is only allowed in polygons,
            // with count 1, after a MoveTo.
            if (id == 7) {
                if (feature.type != 3 || count != 1 || !moved) throw ProtoReader.bad();
                continue;
            }
            if (id != 1 && id != 2) throw ProtoReader.bad();
            // LineTo needs a prior MoveTo and is not allowed in point features.
            if (id == 2 && (!moved || feature.type == 1)) throw ProtoReader.bad();
            // Rejects commands whose parameter pairs would run past the array.
            if (count > (feature.geometry.length - i) / 2) throw ProtoReader.bad();
            i += count * 2; if (id == 1) moved = true;
        }
        if (!moved) throw ProtoReader.bad();
    }

    /**
     * String and varint fields become text; the last field present wins. Fixed-width fields such
     * as float and double are skipped, leaving "" when no other field is present.
     */
    static String value(byte[] bytes) {
        ProtoReader r = new ProtoReader(bytes); String out = "";
        while (r.pos < r.end) {
            int tag = r.readUint32();
            if (tag == 0x0a) out = r.str();
            else if ((tag & 7) == 0) {
                // 0x30 is field 6, which is zigzag-decoded. For example, 3 becomes -2 and 4
                // becomes 2.
                long v = r.var(); if (tag == 0x30) v = (v >>> 1) ^ -(v & 1); out = String.valueOf(v);
            } else r.skip(tag & 7);
        }
        return out;
    }

    /**
     * An extent of 4096 applies when the layer omits field 5.
     */
    public static class Layer {
        public String name = ""; public int extent = 4096;
        public ArrayList<Feature> features = new ArrayList<>();
    }
    public static class Feature { public int type; public int[] geometry; public Map<String, String> tags = new HashMap<>(); }

    static class ProtoReader {
        final byte[] data; final int end; int pos;
        ProtoReader(byte[] data) { this.data = data; end = data.length; }
        /**
         * Reads at most 10 bytes; the 10th byte may only carry the lowest bit.
         */
        long var() {
            long result = 0; int shift = 0;
            while (shift < 70) {
                if (pos >= end) throw bad(); int b = data[pos++] & 0xff;
                if (shift == 63 && (b & 0xfe) != 0) throw bad(); // no uint64 wrap
                result |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return result; shift += 7;
            }
            throw bad();
        }
        int readUint32() {
            long v = var();
            if (v < 0 || v > 0xffff_ffffL) throw bad();
            return (int) v;
        }
        void advance(int count) {
            if (count < 0 || count > end - pos) throw bad(); pos += count;
        }
        /**
         * Returns a copy of the bytes, so nested readers work on their own arrays.
         */
        byte[] bytes() {
            long length = var(); if (length < 0 || length > end - pos) throw bad();
            int n = (int) length; byte[] out = Arrays.copyOfRange(data, pos, pos + n); pos += n; return out;
        }
        String str() { return new String(bytes(), StandardCharsets.UTF_8); }
        /**
         * Handles wire types 0, 1, 2 and 5; group types 3 and 4 and any other type are rejected.
         */
        void skip(int wire) {
            int n;
            if (wire == 0) { var(); return; }
            else if (wire == 1) n = 8;
            else if (wire == 2) { long length = var(); if (length < 0 || length > end - pos) throw bad(); n = (int) length; }
            else if (wire == 5) n = 4; else throw bad(); advance(n);
        }
        /**
         * Starts with a buffer of at most 256 entries and doubles it as needed. Each element must
         * fit in uint32, and values of 2^31 or more become negative ints after the cast.
         */
        int[] packed() {
            ProtoReader r = new ProtoReader(bytes());
            int[] out = new int[Math.min(256, r.end)]; int n = 0;
            while (r.pos < r.end) {
                if (n >= MAX_COMMANDS) throw bad();
                if (n == out.length) out = Arrays.copyOf(out, Math.max(1, n * 2));
                out[n++] = r.readUint32();
            }
            return Arrays.copyOf(out, n);
        }
        static IllegalArgumentException bad() {
            return new IllegalArgumentException("Tile vetorial inválido ou truncado");
        }
    }
}
