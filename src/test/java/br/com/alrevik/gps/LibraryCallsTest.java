/*
 * Exercises library classes that need no Android screen. It covers VectorTile decoding from
 * hand-built protobuf bytes, StandardTileCache fetching and revalidating a tile after
 * outside.Services is started, and the pure helpers of MapStyle, FuelStations, StandardMapPolicy
 * and MapGesturePolicy. The byte helpers nest: varint encodes a number, field wraps parts in a tag
 * and a length, packed puts several varints into one field, and tile builds a whole layer around a
 * given geometry.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import outside.Services;

/** The library calls with no screen. */
public class LibraryCallsTest {
    static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes seven bits per byte, low bits first, with the high bit set on every byte except
        // the last. For example, 300 becomes 0xAC then 0x02.
        while ((value & ~0x7fL) != 0) { out.write((int) (value & 0x7f) | 0x80); value >>>= 7; }
        out.write((int) value); return out.toByteArray();
    }

    static byte[] field(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.write(part);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A field is its tag varint, the body length as a varint, then the body. Nested fields are
        // therefore built from the inside out.
        out.write(varint(tag)); out.write(varint(body.size())); out.write(body.toByteArray()); return out.toByteArray();
    }

    static byte[] packed(int tag, int... values) throws IOException {
        byte[][] parts = new byte[values.length][];
        for (int i = 0; i < values.length; i++) parts[i] = varint(values[i]);
        return field(tag, parts);
    }

    static byte[] tile(int... geometry) throws IOException {
        // Only the feature's geometry comes from the arguments. The layer also carries two keys
        // and two values, and the feature's tags must resolve through them to class and layer.
        byte[] feature = field(0x12, packed(0x12, 0, 0, 1, 1), varint(0x18), varint(2), packed(0x22, geometry));
        byte[] layer = field(0x1a, field(0x0a, "transportation".getBytes(StandardCharsets.UTF_8)), feature,
                field(0x1a, "class".getBytes(StandardCharsets.UTF_8)), field(0x1a, "layer".getBytes(StandardCharsets.UTF_8)),
                field(0x22, field(0x0a, "primary".getBytes(StandardCharsets.UTF_8))), field(0x22, varint(0x30), varint(3)),
                varint(0x28), varint(512));
        return layer;
    }

    @Test public void vectorTileDecodesLayersFeaturesAndTagsAndRejectsBadGeometry() throws Exception {
        byte[] raw = tile(9, 50, 34, 10, 4, 4);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) { gzip.write(raw); }
        // The same layer is decoded both raw and gzipped, so decode must detect compression by
        // itself.
        for (byte[] input : new byte[][]{raw, zipped.toByteArray()}) {
            VectorTile.Layer layer = VectorTile.decode(input).layers.get(0);
            assertEquals("transportation", layer.name); assertEquals(512, layer.extent);
            assertEquals("primary", layer.features.get(0).tags.get("class"));
            assertEquals("-2", layer.features.get(0).tags.get("layer"));
            assertArrayEquals(new int[]{9, 50, 34, 10, 4, 4}, layer.features.get(0).geometry);
        }
        // Both shorter geometries must be refused, and so must a truncated buffer.
        assertThrows(IllegalArgumentException.class, () -> VectorTile.decode(tile(10, 4, 4)));
        assertThrows(IllegalArgumentException.class, () -> VectorTile.decode(tile(9, 50)));
        assertThrows(IllegalArgumentException.class, () -> VectorTile.decode(new byte[]{0x1a, 0x05, 0x0a}));
    }

    @Test public void standardTilesAreCachedAndRevalidated() throws Exception {
        Services.start();
        // createTempFile followed by delete gives a fresh path with no file there, so the first
        // read has to fetch.
        File target = File.createTempFile("tile", ".png"); target.delete();
        String url = StandardMapPolicy.TEMPLATE.replace("{z}", "15").replace("{x}", "12100").replace("{y}", "16950");
        byte[] first = StandardTileCache.read(url, target);
        assertEquals((byte) 137, first[0]);
        // Response metadata is kept beside the tile in a properties file named with .http
        // appended. The etag is expected to be stored with its quotes.
        File meta = new File(target.getPath() + ".http");
        Properties properties = new Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(meta)) { properties.load(in); }
        assertTrue(properties.getProperty("etag").startsWith("\""));
        // With this property set, the tile host is expected to fail. A tile still within its
        // expiry is read from the cache, but once expires is 0 and the file time is 0 the read
        // needs the network and throws.
        System.setProperty("services.fail", "tile.openstreetmap.org");
        try {
            assertArrayEquals(first, StandardTileCache.read(url, target));
            properties.setProperty("expires", "0");
            try (FileOutputStream out = new FileOutputStream(meta)) { properties.store(out, null); }
            target.setLastModified(0);
            assertThrows(IOException.class, () -> StandardTileCache.read(url, target));
        } finally { System.clearProperty("services.fail"); }
        // When the host works again, the stale tile is revalidated to the same bytes with a new
        // modification time. An empty cached file is refetched rather than returned.
        assertArrayEquals(first, StandardTileCache.read(url, target));
        assertTrue(target.lastModified() > 0);
        Files.write(target.toPath(), new byte[0]);
        assertArrayEquals(first, StandardTileCache.read(url, target));
    }

    @Test public void mapStyleRanksRoadsAndPicksTheirColours() {
        // A null road class ranks 0. The label halo takes the background colour of the same mode.
        assertEquals(4, MapStyle.rank("trunk")); assertEquals(0, MapStyle.rank(null));
        assertEquals(6.2f, MapStyle.width(4), 0);
        assertEquals(0xfff8ead0, MapStyle.fill(2, false)); assertEquals(0xff596b7b, MapStyle.fill(0, true));
        assertEquals(0xffc5a976, MapStyle.edge(3, false));
        assertEquals(MapStyle.background(true), MapStyle.labelHalo(true));
    }

    @Test public void fuelStationsKeyAndLabel() {
        FuelStations.Station station = new FuelStations.Station(null, 10.4f, 20.6f);
        // The key joins zoom, the two tile numbers and the station coordinates rounded to the
        // nearest int, each followed by a slash. Here 10.4 gives 10 and 20.6 gives 21.
        assertEquals("15/1/2/10/21/", FuelStations.key(15, 1, 2, station));
        assertEquals("Posto", FuelStations.label("  Posto "));
        // Labels are trimmed and cut to at most 30 characters.
        assertEquals(30, FuelStations.label("Posto de combustível da Avenida Norte").length());
    }

    @Test public void standardMapPolicyZoomKeyAndCacheTime() {
        // 15.3 with a factor of 2f gives tile zoom 14, and 22 with 0.5f is held at 19.
        assertEquals(14, StandardMapPolicy.tileZoom(15.3, 2f));
        assertEquals(19, StandardMapPolicy.tileZoom(22, 0.5f));
        assertEquals("osm-standard-v1/15/1/2", StandardMapPolicy.key("15/1/2"));
        // max-age may be quoted, and 2592000 seconds comes back as 30 days in milliseconds. Values
        // below MIN_CACHE are raised to it, and huge ones are capped at 31_536_000_000 ms.
        assertEquals(30L * 24 * 3600 * 1000, StandardMapPolicy.ttl("public, max-age=\"2592000\""));
        assertEquals(StandardMapPolicy.MIN_CACHE, StandardMapPolicy.ttl("max-age=60"));
        assertEquals(31_536_000_000L, StandardMapPolicy.ttl("max-age=99999999999"));
    }

    @Test public void mapGestureTileHelpers() {
        // Picks the copy of tile 1, shifted by multiples of the second argument, that lies closest
        // to 7.6. With 4 that is 9, and with 0 no shift applies.
        assertEquals(9, MapGesturePolicy.nearestWrappedTileX(1, 4, 7.6));
        assertEquals(1, MapGesturePolicy.nearestWrappedTileX(1, 0, 7.6));
        // Longitudes wrap into [-180, 180), so 190 becomes -170 and 180 itself becomes -180.
        assertEquals(-170, MapGesturePolicy.wrapLongitude(190), 1e-9);
        assertEquals(-180, MapGesturePolicy.wrapLongitude(180), 1e-9);
        // centerForAnchor undoes normalizedPoint. A zero third argument gives NaN.
        assertEquals(3.5, MapGesturePolicy.centerForAnchor(MapGesturePolicy.normalizedPoint(3.5, 1.5, 2), 1.5, 2), 1e-9);
        assertTrue(Double.isNaN(MapGesturePolicy.normalizedPoint(1, 1, 0)));
        // usableScale(1, 4) is false, boundedDelta limits -5 to -2, and nextFallbackZoom with
        // false returns 12 unchanged.
        assertEquals(false, MapGesturePolicy.usableScale(1, 4));
        assertEquals(-2, MapGesturePolicy.boundedDelta(-5, 2), 0);
        assertEquals(12, MapGesturePolicy.nextFallbackZoom(12, 16, false));
    }
}
