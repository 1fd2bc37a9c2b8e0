/*
 * Decides, through stateless static checks, whether a radar warning may be spoken, whether the
 * radar is near enough, and which Portuguese sentence to speak.
 */
package br.com.alrevik.gps;

public final class RadarVoicePolicy {
    public static boolean allowed(boolean voice, boolean closed,
            boolean arrived, boolean routing, boolean fresh,
            boolean matched, boolean heading, double accuracyMeters) {
        // Speaks only when every flag lines up and the accuracy is finite and within 0–25 m
        // inclusive.
        return voice && !closed && !arrived
            && !routing && fresh && matched
            && heading && Double.isFinite(accuracyMeters)
            && accuracyMeters >= 0 && accuracyMeters <= 25.0;
    }

    public static boolean approaching(double distanceMeters, double vehicleSpeedMetersPerSecond) {
        // Non-finite or negative inputs count as not approaching.
        if (!Double.isFinite(distanceMeters) || !Double.isFinite(vehicleSpeedMetersPerSecond)
                || vehicleSpeedMetersPerSecond < 0 || distanceMeters < 0) return false;
        // The alert range is speed times 18, held between 220 and 650 m, and the distance must be
        // strictly below it: 20 m/s gives 360 m, 10 m/s gives 220 m and 40 m/s gives 650 m.
        return distanceMeters < Math.max(220.0, Math.min(650.0, vehicleSpeedMetersPerSecond * 18.0));
    }

    public static String message(boolean traffic, int distanceMeters, boolean overLimit, String speedLimitKph) {
        String subject = traffic ? "Radar de semáforo" : "Radar de velocidade cadastrado";
        // A negative distance is spoken as 0 metres.
        String base = subject + " a " + Math.max(0, distanceMeters) + " metros.";
        // The limit is read out only when it is a plain number such as "60" or "60.5"; otherwise
        // the generic reminder is used.
        return overLimit && speedLimitKph != null && speedLimitKph.matches("[0-9]+(?:\\.[0-9]+)?")
            ? base + " Você está acima do limite da via, de " + speedLimitKph
                + " quilômetros por hora. Reduza a velocidade com segurança e respeite a sinalização."
            : base + " Respeite a sinalização.";
    }
}
