/*
 * Sends HTTPS GET or form POST requests and returns the whole body as bytes, with per-host
 * throttling shared by all threads. Routing-host requests run one at a time and at least 1.1 s
 * apart. Other hosts, except the map tile host, share two permits. A 429 or 503 reply records a
 * back-off deadline for that host, and later requests to it fail without connecting until the
 * deadline passes. get decodes the body as UTF-8, and enc form-encodes values.
 */
package br.com.alrevik.gps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public final class Net {
  public static final String UA = "Rumo-Android/0.7.20"
      + " (https://app-updates.example; personal navigation)";
  /**
   * These semaphores are fair, so waiting threads get permits in arrival order.
   */
  private static final Semaphore publicServices = new Semaphore(2, true);
  private static final Semaphore routeServices = new Semaphore(1, true);
  private static long lastRouting;
  /**
   * Maps each host to the epoch-millisecond time until which its requests fail at once.
   */
  private static final ConcurrentHashMap<String, Long> blocked = new ConcurrentHashMap<>();

  /**
   * The method sleeps while holding the class lock, so concurrent callers queue behind it. For
   * example, a call 400 ms after the previous one sleeps 700 ms. The timestamp is taken after the
   * sleep.
   */
  private static synchronized void paceRoute() throws InterruptedException {
    long wait = 1_100L - (System.currentTimeMillis() - lastRouting);
    if (wait > 0) Thread.sleep(wait);
    lastRouting = System.currentTimeMillis();
  }

  public static byte[] request(String url, String form) throws Exception {
    URL requested = new URL(url);
    String host = requested.getHost();
    boolean map = host.equals("tiles.openfreemap.org");
    Semaphore limit = host.equals("routing.openstreetmap.de")
        ? routeServices
        : publicServices;
    // Records whether finally must release a permit, because tile-host requests never take one.
    int limitHeld = 0;
    HttpURLConnection connection = null;
    if (!"https".equalsIgnoreCase(requested.getProtocol()))
      throw new IOException("Conexão não segura rejeitada");
    // The cap is 4 MiB for tile responses and 16 MiB for everything else.
    int maximumBytes = map ? 4 * 1024 * 1024 : 16 * 1024 * 1024;
    try {
      if (!map) {
        limit.acquire();
        limitHeld = 1;
      }
      Long blockedUntil = blocked.get(host);
      if (blockedUntil != null && blockedUntil > System.currentTimeMillis())
        throw new IOException("Serviço indisponível (429). Aguarde antes de tentar novamente.");
      if (host.equals("routing.openstreetmap.de")) paceRoute();
      connection = (HttpURLConnection) requested.openConnection();
      connection.setRequestProperty("User-Agent", UA);
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(25_000);
      connection.setRequestProperty("Accept", "application/json, application/x-protobuf, */*");
      if (form != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type",
            "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(form.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      if (status != 200) {
        if (status == 429 || status == 503) {
          long seconds;
          try {
            seconds = Long.parseLong(connection.getHeaderField("Retry-After"));
          } catch (Exception ignored) {
            seconds = 60;
          }
          // Retry-After is read as whole seconds. If it is missing or not a number, 60 is used,
          // and the value is clamped to 10..600 s, so 1 becomes 10 and 3600 becomes 600.
          blocked.put(host, System.currentTimeMillis() + Math.max(10, Math.min(600, seconds)) * 1000L);
        }
        throw new IOException("Serviço indisponível (" + status + ")");
      }
      long declared = connection.getContentLengthLong();
      // An unknown length is -1 and passes this check, so the read loop still enforces the cap.
      if (declared > maximumBytes) throw new IOException("Resposta muito grande");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // This check lets an interrupted thread stop between 8 KiB chunks.
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          // Comparing the chunk with the remaining room rejects the response before the buffer
          // passes the cap.
          if (read > maximumBytes - output.size())
            throw new IOException("Resposta muito grande");
          output.write(buffer, 0, read);
        }
        return output.toByteArray();
      }
    } finally {
      if (connection != null) connection.disconnect();
      // A permit is released only if one was acquired, which keeps the permit counts correct.
      if (limitHeld == 1) limit.release();
    }
  }

  public static String get(String url) throws Exception {
    return new String(request(url, null), StandardCharsets.UTF_8);
  }

  public static String enc(String value) {
    try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException ex) { throw new IllegalStateException(ex); }
  }
}
