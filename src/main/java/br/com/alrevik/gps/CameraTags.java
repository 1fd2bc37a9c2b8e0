/*
 * Classifies camera map tags, trimming and lowercasing every value and treating null as empty.
 * Explicit negatives veto a camera; speed cameras come from highway or enforcement, and red-light
 * cameras from the signals tag or enforcement. limit and direction accept only narrow numeric
 * forms.
 */
package br.com.alrevik.gps;

import java.util.Locale;

/** Validação pura e conservadora para dados públicos de câmeras. */
final class CameraTags {
    private CameraTags() {
    }

    static boolean isSpeed(String highway, String enforcement) {
        return "speed_camera".equals(value(highway)) || "maxspeed".equals(value(enforcement));
    }

    /**
     * When the traffic_signals:enforcement tag is present, only "yes", "red_light" or
     * "traffic_signals" count. Any other value, such as "2", rejects the signal even if the
     * enforcement tag says traffic_signals.
     */
    static boolean isSignal(String enforcement, String signalsEnforcement) {
        // O tag específico, quando presente, decide a evidência.
        String signals = value(signalsEnforcement);
        if (!signals.isEmpty()) return affirmative(signals);
        String enforced = value(enforcement);
        return "traffic_signals".equals(enforced) || "red_light".equals(enforced);
    }

    static boolean isCamera(String highway, String enforcement, String signalsEnforcement) {
        String enforced = value(enforcement);
        String signals = value(signalsEnforcement);
        // A "no", "false" or "0" in either enforcement tag wins over any positive tag.
        if (negative(enforced) || negative(signals)) return false;
        if (isSpeed(highway, enforced)) return true;
        return isSignal(enforced, signals);
    }

    static String limit(String maxspeed) {
        String raw = value(maxspeed);
        // Accepts "80", "80 km/h" or "80km/h". The number is cut at the space or at "km/h" and
        // kept only from 1 to 200, so "0" and "250" give an empty string.
        if (!raw.matches("[0-9]{1,3}(?:\\s*km/h)?")) return "";
        int end = raw.indexOf(' ');
        if (end < 0) end = raw.indexOf("km/h");
        try {
            int value = Integer.parseInt(end >= 0 ? raw.substring(0, end) : raw);
            return value >= 1 && value <= 200 ? String.valueOf(value) : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    static double direction(String rawDirection) {
        String raw = value(rawDirection);
        // The pattern rejects signs and exponents. "999" passes the pattern but falls outside 0 to
        // 360, so it yields NaN.
        if (!raw.matches("[0-9]{1,3}(?:\\.[0-9]+)?")) return Double.NaN;
        try {
            double value = Double.parseDouble(raw);
            return value >= 0.0 && value <= 360.0 ? value : Double.NaN;
        } catch (Exception ignored) {
            return Double.NaN;
        }
    }

    private static boolean affirmative(String value) {
        return "yes".equals(value) || "red_light".equals(value)
                || "traffic_signals".equals(value);
    }

    private static boolean negative(String value) {
        return "no".equals(value) || "false".equals(value) || "0".equals(value);
    }

    private static String value(String value) {
        // Normalizing here makes every tag comparison ignore case and surrounding spaces.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
