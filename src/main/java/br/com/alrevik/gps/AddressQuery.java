/*
 * Parses free-text destination queries without keeping state. It splits a trailing house number
 * from the street and normalizes text so comparisons ignore accents and punctuation. It also reads
 * dot-decimal "lat, lon" pairs, scores how well a title and candidate match the query's street
 * words, and builds a fixed box around a position. streetQuery and normalize feed match, and
 * coordinate is the only place that creates a Coordinate.
 */
package br.com.alrevik.gps;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Regras puras de consulta de endereço. */
public final class AddressQuery {
    private static final double WEB_MERCATOR_MAX_LATITUDE = 85.05112878;
    /**
     * Matches a comma or spaces, an optional "nº", "n°", "no" or "n." marker, then digits with at
     * most one letter, but only when a comma or the end follows. In "Rua 7 de Setembro, 100" the 7
     * is skipped because " de" follows it, so group 1 is "100".
     */
    private static final Pattern NUMBER = Pattern.compile(
            "(?i)(?:[,\\s]+(?:n[º°o.]?\\s*)?)(\\d+[a-z]?)(?=\\s*(?:,|$))");
    private static final Pattern COORDINATE = Pattern.compile(
            "^\\s*([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))\\s*,\\s*"
                    + "([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))\\s*$");

    private AddressQuery() {
    }

    public static String number(String query) {
        Matcher match = NUMBER.matcher(query.trim());
        return match.find() ? match.group(1) : "";
    }

    /** Remove o número da consulta, mantendo a rua. */
    public static String streetQuery(String query) {
        query = query.trim();
        Matcher match = NUMBER.matcher(query);
        if (!match.find()) return query;
        // The removed span includes the leading separator, so "Rua A, 10, Centro" loses ", 10" and
        // becomes "Rua A, Centro" once commas are re-spaced.
        String withoutNumber = query.substring(0, match.start()) + query.substring(match.end());
        return withoutNumber.replaceAll("\\s*,\\s*", ", ").trim();
    }

    public static String normalize(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        // NFD splits accented letters into a base letter plus a combining mark, and the marks are
        // then dropped, so "São Paulo-SP" becomes "sao paulo sp".
        return Normalizer.normalize(lower, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /** Interpreta coordenadas sem depender da formatação numérica do idioma do aparelho. */
    public static Coordinate coordinate(String query) {
        if (query == null) return null;
        Matcher match = COORDINATE.matcher(query);
        if (!match.matches()) return null;
        try {
            double lat = Double.parseDouble(match.group(1));
            double lon = Double.parseDouble(match.group(2));
            // Latitude is bounded by the Web Mercator limit rather than ±90, so "89, 10" matches
            // the pattern but still yields null.
            return Double.isFinite(lat) && Double.isFinite(lon)
                    && lat >= -WEB_MERCATOR_MAX_LATITUDE
                    && lat <= WEB_MERCATOR_MAX_LATITUDE
                    && lon >= -180.0 && lon <= 180.0
                    ? new Coordinate(lat, lon) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static boolean coordinateLike(String query) {
        // This is a looser test than coordinate: "1,2,3" and "100, 200" pass here, but coordinate
        // returns null for both.
        return query != null && query.indexOf(',') >= 0
                && query.matches("^\\s*[+\\-0-9.,\\s]+$");
    }

    public static String coordinateLabel(Coordinate coordinate) {
        return String.format(Locale.US, "Coordenadas · %.6f, %.6f",
                coordinate.lat, coordinate.lon);
    }

    public static double match(String query, String title, String candidate) {
        String street = normalize(streetQuery(query));
        String address = normalize(title + " " + candidate);
        // An exact normalized hit on the title or the candidate scores 1.25, which is above the
        // 1.0 that any word ratio can reach.
        if (street.equals(normalize(title)) || street.equals(normalize(candidate))) return 1.25;
        Set<String> words = new HashSet<>(Arrays.asList(street.split(" ")));
        words.removeAll(Arrays.asList("rua", "avenida", "av", "r", "do", "da", "dos",
                "das", "de", "e", "travessa", "estrada", "brasil"));
        // When every word is a stopword, as in "Rua do", the query cannot tell candidates apart
        // and scores 1.0.
        if (words.isEmpty()) return 1.0;
        int found = 0;
        // Hits use substring contains, so "sa" counts inside "santos".
        for (String word : words) {
            if (address.contains(word)) found++;
        }
        return found / (double) words.size();
    }

    /** Caixa fixa em torno da posição. */
    public static String bbox(double lat, double lon) {
        // The half-height is 80/111.32 ≈ 0.7187 degrees. The half-width grows by 1/cos(lat), with
        // the cosine floored at 0.10, so at latitude 60 it is about 1.437. The output is
        // minLon,minLat,maxLon,maxLat, clamped to ±180 and ±85.
        double halfHeight = 80.0 / 111.32;
        double width = Math.max(0.10, Math.cos(Math.toRadians(lat)));
        double halfWidth = 80.0 / (111.32 * width);
        return Math.max(-180, lon - halfWidth) + "," + Math.max(-85, lat - halfHeight)
                + "," + Math.min(180, lon + halfWidth) + "," + Math.min(85, lat + halfHeight);
    }

    public static final class Coordinate {
        public final double lat;
        public final double lon;

        private Coordinate(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }
}
