/*
 * Pure decision functions used by the sunlight controller, plus fixed color remapping tables for
 * night route text and day palettes.
 */
package br.com.alrevik.gps;

/** Pure automatic-outdoor-brightness policy and day-map palette mapping. */
final class SunlightPolicy {
    /**
     * Hysteresis: entering needs 10,000 lux, staying needs only 6,000. For example, 8,000 lux
     * returns true when already bright and false otherwise.
     */
    static boolean sunlight(boolean wasBright, float lux) {
        float enter = 10_000f, exit = 6_000f;
        return Float.isFinite(lux) && lux >= 0f && (wasBright ? lux >= exit : lux >= enter);
    }

    /**
     * Every condition must hold. Battery must be 25–100 %, temperature must be above 0 and below
     * 400 tenths (40.0 °C), and the thermal status must be below 2.
     */
    static boolean mayBoost(boolean visible, boolean focused, boolean night, boolean bright,
                            boolean batterySaver, int batteryPct, int temperatureDeci,
                            int thermalStatus, boolean thermalReady) {
        return visible && focused && !night && bright && !batterySaver
                && batteryPct >= 25 && batteryPct <= 100
                && temperatureDeci > 0 && temperatureDeci < 400
                && thermalReady && thermalStatus < 2; // MODERATE or worse => never boost
    }

    /**
     * A negative current uses the clamped system value. For example, -1 with system 128 gives
     * about 0.50, raised to the 0.85 floor, while current 0.9 stays 0.9.
     */
    static float target(float current, int systemBrightness255) {
        float base = current < 0f
                ? Math.max(0, Math.min(255, systemBrightness255)) / 255f
                : current;
        return Math.max(0.85f, Math.min(1f, base));
    }

    /** Map low-contrast hard-coded route colors to night equivalents. */
    static int routeTextColor(int color, boolean night) {
        // Matching ignores the alpha byte; matched and default results are always opaque.
        if (!night) return color;
        switch (color & 0xFFFFFF) {
            case 0x155EB8: return 0xFF87B9FF;
            case 0x773E9C: return 0xFFD7ACFF;
            case 0x975419: return 0xFFFFCA8B;
            default: return 0xFFE2E8EF;
        }
    }

    /** Map palette colors to their day equivalents; unknown colors pass through. */
    static int dayColor(int color) {
        // Matched colors come back opaque whatever the input alpha was; unmatched colors keep
        // their original alpha.
        switch (color & 0xFFFFFF) {
            case 0x17212B: case 0xFEFEFE: case 0xFFFFFF: return 0xFFFFFFFF;
            case 0x173F34: case 0x263746: case 0x284C3E: case 0xF4F8FB: return 0xFF101820;
            case 0x53685E: case 0x58665E: case 0x596979: case 0x61766A:
            case 0x62766B: case 0x66746B: case 0x738078: case 0x738177:
            case 0xC2D1DD: return 0xFF344454;
            case 0x61D8FC: return 0xFF004E73;
            case 0xFFD487: return 0xFF743900;
            default: return color;
        }
    }
}
