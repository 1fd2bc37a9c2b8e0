/*
 * Loads bundled Olinda reference data and summarises camera coverage for that city. load looks up
 * a raw resource by name at runtime, reads it fully and parses it as one JSON object. Any failure,
 * including a missing resource, is wrapped in an IllegalStateException. pointSummary counts the
 * loaded regional cameras whose city equals "Olinda" exactly and puts the count into a fixed
 * message.
 */
package br.com.alrevik.gps;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

final class OlindaAudit {
  static JSONObject load(Context context) {
    try (InputStream in = context.getResources().openRawResource(context.getResources()
        .getIdentifier("olinda_audit", "raw", context.getPackageName()))) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) output.write(buffer, 0, read);
      return new JSONObject(new String(output.toByteArray(), "UTF-8"));
    } catch (Exception ex) {
      throw new IllegalStateException("Referências de Olinda indisponíveis", ex);
    }
  }

  static String pointSummary(Context context) {
    int total = 0;
    for (MainActivity.Cam camera : RegionalCameras.load(context)) {
      if ("Olinda".equals(camera.city)) total++;
    }
    return "Olinda: " + total + " posições na base. Revisão em 31/10/2026 sem novas "
        + "coordenadas verificadas. Consulte também as referências municipais sem posição exata. "
        + "A cobertura não é completa; orientação de manobras continua bloqueada nesta versão.";
  }
}
