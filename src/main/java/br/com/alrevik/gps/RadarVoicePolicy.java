package br.com.alrevik.gps;

public final class RadarVoicePolicy {
    public static boolean allowed(boolean voiceEnabled, boolean selectedForCurrentSearch,
            boolean alreadyAnnounced, boolean freeGpsActive, boolean googleNavigationActive,
            boolean speechAvailable, boolean speedAvailable, double distanceMeters) {
        // Speaks only when every flag lines up and the distance is finite and within 0–25 m
        // inclusive.
        return voiceEnabled && !selectedForCurrentSearch && !alreadyAnnounced
            && !freeGpsActive && googleNavigationActive && speechAvailable
            && speedAvailable && Double.isFinite(distanceMeters)
            && distanceMeters >= 0 && distanceMeters <= 25.0;
    }

    public static boolean approaching(double distanceMeters, double vehicleSpeedMetersPerSecond) {
        if (!Double.isFinite(distanceMeters) || !Double.isFinite(vehicleSpeedMetersPerSecond)
                || vehicleSpeedMetersPerSecond < 0 || distanceMeters < 0) return false;
        // Warning radius is 18 seconds of travel, clamped to 220–650 m: 10 m/s gives 220, 20 m/s
        // gives 360, 50 m/s gives 650.
        return distanceMeters < Math.max(220.0, Math.min(650.0, vehicleSpeedMetersPerSecond * 18.0));
    }

    public static String message(boolean traffic, int distanceMeters, boolean speedLimitKnown, String speedLimitKph) {
        String subject = traffic ? "Radar de semáforo" : "Radar de velocidade cadastrado";
        String base = subject + " a " + Math.max(0, distanceMeters) + " metros.";
        // The limit is read aloud only if it is digits with an optional decimal part, such as "60"
        // or "60.5".
        return speedLimitKnown && speedLimitKph != null && speedLimitKph.matches("[0-9]+(?:\\.[0-9]+)?")
            ? base + " Você está acima do limite da via, de " + speedLimitKph
                + " quilômetros por hora. Reduza a velocidade com segurança e respeite a sinalização."
            : base + " Respeite a sinalização.";
    }
}
