/*
 * Keeps, per step index, which voice announcements have been given and picks at most one phase per
 * call. History is dropped when the route generation changes and on any invalid input or inactive
 * guidance. Both windows scale with speed, and prefix turns the chosen phase and distance into the
 * spoken lead-in.
 */
package br.com.alrevik.gps;

import java.util.HashMap;
import java.util.Map;

/**
 * Seleciona os avisos de preparação e de aproximação de cada etapa da rota
 * ativa. A preparação e a aproximação são estados distintos e usam uma janela
 * dinâmica baseada na velocidade atual com limites determinísticos.
 */
public final class VoiceGuidancePolicy {
    public enum Phase {NONE, ADVANCE, APPROACH}

    private static final class State {
        /**
         * Bit 1 marks the advance notice as given and bit 2 the approach; advanceAt holds the time
         * of the advance notice.
         */
        int mask;
        long advanceAt;
    }

    private final Map<Integer, State> spoken = new HashMap<>();
    private int generation = Integer.MIN_VALUE;

    public void reset() {
        spoken.clear();
        generation = Integer.MIN_VALUE;
    }

    public Phase next(
            int routeGeneration,
            int step,
            double distance,
            double speedMetersPerSecond,
            long nowMillis,
            boolean guidanceActive) {
        if (!guidanceActive || step < 0
                || !Double.isFinite(distance) || distance < 0
                || !Double.isFinite(speedMetersPerSecond) || speedMetersPerSecond < 0
                || nowMillis < 0) {
            // Switching guidance off or passing bad input wipes all history, so announcements
            // repeat when valid guidance resumes.
            reset();
            return Phase.NONE;
        }
        if (generation != routeGeneration) {
            spoken.clear();
            generation = routeGeneration;
        }
        State state = spoken.get(step);
        if (state == null) {
            state = new State();
            spoken.put(step, state);
        }
        // Advance window is speed × 20 clamped to 90–300 m (10 m/s → 200 m, 2 m/s → 90 m).
        // Approach uses at least 4 m/s, × 5, clamped to 30–70 m (20 m/s → 70 m), so the windows
        // never overlap.
        double advanceDistance = Math.max(90d, Math.min(300d, Math.max(
                speedMetersPerSecond, 0d) * 20d));
        double approachDistance = Math.max(30d, Math.min(70d, Math.max(
                speedMetersPerSecond, 4d) * 5d));
        // Approach fires once, but waits until 3000 ms have passed since the advance notice; until
        // then, inside the approach window, next returns NONE.
        if (distance <= approachDistance && (state.mask & 2) == 0
                && ((state.mask & 1) == 0
                || nowMillis - state.advanceAt >= 3_000)) {
            // Setting both bits also prevents a late advance notice after the approach.
            state.mask |= 3;
            return Phase.APPROACH;
        }
        if (distance > approachDistance && distance <= advanceDistance
                && (state.mask & 1) == 0) {
            state.mask |= 1;
            state.advanceAt = nowMillis;
            return Phase.ADVANCE;
        }
        return Phase.NONE;
    }

    public static String prefix(Phase phase, double distance) {
        if (phase == Phase.ADVANCE || distance > 15) {
            // Rounds to the nearest 10 with a floor of 10: 143 → "Em 140 metros, ", 4 m in ADVANCE
            // → 10; APPROACH at 15 m or less gives "Agora, ".
            long rounded = Math.max(10L, Math.round(distance / 10d) * 10L);
            return "Em " + rounded + " metros, ";
        }
        return "Agora, ";
    }
}
