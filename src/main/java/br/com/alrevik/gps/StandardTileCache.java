/*
 * Fetches one map tile through a file cache plus a sidecar ".http" properties file holding the
 * etag, last-modified and expiry. A cached file under 1,048,576 bytes is returned without network
 * while its stored expiry or its modification time plus MIN_CACHE lies ahead. Otherwise a
 * conditional GET is sent. On 304 the file is reused; on 200 the body is size-limited, checked and
 * written. Both paths rewrite the metadata and touch the file's timestamp, renewing its life.
 */
package br.com.alrevik.gps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

public final class StandardTileCache {
    private StandardTileCache() {}

    public static byte[] read(String url,File target)throws Exception{
        // An unreadable metadata file leaves the properties empty.
        var meta=new File(target.getPath()+".http");var properties=new Properties();if(meta.exists())try(var in=new FileInputStream(meta)){properties.load(in);}catch(IOException ignored){}
        long expiresAt;
        // A missing or malformed expiry counts as 0, leaving only the modification-time rule.
        try{expiresAt=Long.parseLong(properties.getProperty("expires","0"));}catch(NumberFormatException e){expiresAt=0;}
        long now=System.currentTimeMillis();
        if(target.exists()&&target.length()>0&&target.length()<1_048_576&&now<Math.max(expiresAt,target.lastModified()+StandardMapPolicy.MIN_CACHE))return Files.readAllBytes(target.toPath());
        var connection=(HttpURLConnection)new URL(url).openConnection();connection.setConnectTimeout(15_000);connection.setReadTimeout(20_000);connection.setRequestProperty("User-Agent",Net.UA);connection.setRequestProperty("Accept","image/png");
        // Validators are sent only when the cached file would itself be usable.
        if(target.exists()&&target.length()>0&&target.length()<1_048_576){String etag=properties.getProperty("etag"),modified=properties.getProperty("modified");if(etag!=null)connection.setRequestProperty("If-None-Match",etag);if(modified!=null)connection.setRequestProperty("If-Modified-Since",modified);}
        try{
            int code=connection.getResponseCode();
            byte[] bytes;
            // A 304 without a local file falls through to the else branch and throws, because the
            // code is not 200.
            if(code==HttpURLConnection.HTTP_NOT_MODIFIED&&target.exists())bytes=Files.readAllBytes(target.toPath());
            else{
                if(code!=HttpURLConnection.HTTP_OK)throw new IOException("Mapa HTTP "+code);
                // The body is read in 8192-byte chunks, aborting on thread interrupt or once it
                // would exceed 1,048,576 bytes.
                try(var input=connection.getInputStream();var output=new ByteArrayOutputStream()){
                    byte[] buffer=new byte[8192];int count;
                    while((count=input.read(buffer))!=-1){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();if(output.size()+count>1_048_576)throw new IOException("Tile muito grande");output.write(buffer,0,count);}bytes=output.toByteArray();
                }
                // The body must be at least 8 bytes long and start with a fixed four-byte
                // signature.
                if(bytes.length<8||(bytes[0]&255)!=137||bytes[1]!=80||bytes[2]!=78||bytes[3]!=71)throw new IOException("Mapa inválido");
                Files.write(target.toPath(),bytes);
            }
            String etag=connection.getHeaderField("ETag"),modified=connection.getHeaderField("Last-Modified");
            if(etag!=null)properties.setProperty("etag",etag);if(modified!=null)properties.setProperty("modified",modified);
            properties.setProperty("expires",String.valueOf(System.currentTimeMillis()+StandardMapPolicy.ttl(connection.getHeaderField("Cache-Control"))));
            try(var out=new FileOutputStream(meta)){properties.store(out,"OSM HTTP cache");}
            target.setLastModified(System.currentTimeMillis());return bytes;
        }finally{connection.disconnect();}
    }
}
