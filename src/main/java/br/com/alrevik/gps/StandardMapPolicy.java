/*
 * Holds the tile URL, the cache key prefix, the zoom choice and the cache lifetime used for
 * standard map tiles.
 */
package br.com.alrevik.gps;

public final class StandardMapPolicy {
    public static final String TEMPLATE="https://tile.openstreetmap.org/{z}/{x}/{y}.png";
    public static final long MIN_CACHE=7L*24*60*60*1000L;
    private StandardMapPolicy() {}
    /**
     * The zoom drops by log2 of the screen scale. For example, scale 2 at zoom 15.7 gives
     * floor(14.7) = 14, clamped to 2..19.
     */
    public static int tileZoom(double requestedZoom,float retinaScale){
        return (int)Geo.clamp(Math.floor(requestedZoom-Math.log(Math.max(1f,retinaScale))/Math.log(2)),2,19);
    }
    public static String key(String baseTileKey){
        return "osm-standard-v1/"+baseTileKey;
    }
    /**
     * The lifetime is at least MIN_CACHE. A larger max-age, capped at 31,536,000 seconds, wins,
     * and an unparseable value is ignored.
     */
    public static long ttl(String cacheControl){
        long value=MIN_CACHE;
        if(cacheControl!=null)for(var part:cacheControl.split(","))if(part.trim().startsWith("max-age="))try{value=Math.max(value,Math.min(31_536_000L,Long.parseLong(part.trim().substring(8).replace("\"","")))*1000L);}catch(NumberFormatException ignored){}
        return value;
    }
}
