/*
 * Turns a stream of fixes and a raw speed limit into an overspeed alert. The alert becomes visible
 * once speed stays above the limit for 2 s and stays on until speed falls 1 km/h below it, and
 * speech is allowed at most once per 30 s. State persists between update calls. An invalid fix
 * resets everything, while a changed limit or a fix gap over 15 s or backwards in time first
 * clears the alert.
 */
package br.com.alrevik.gps;

/** Transforma excesso de velocidade em alerta sustentado, com voz limitada por intervalo. */
public final class AlertPolicy {
    private static final long SUSTAINED_MS = 2_000L;
    private static final long VOICE_COOLDOWN_MS = 30_000L;
    private static final long MAX_FIX_GAP_MS = 15_000L;
    private static final double ACCURACY_LIMIT_METERS = 25.0;
    private static final double SPEED_ACCURACY_LIMIT_MPS = 2.0;

    private long aboveSince = -1L;
    /**
     * Starting at minus the cooldown lets the first activation speak at once. reset() leaves this
     * field untouched, so the cooldown carries across resets.
     */
    private long lastVoice = -VOICE_COOLDOWN_MS;
    private long lastElapsed = -1L;
    private double lastLimit = Double.NaN;
    private boolean active;

    public Result update(long elapsedRealtime, boolean fresh, boolean hasSpeed,
                         double speedMetersPerSecond, boolean hasSpeedAccuracy,
                         float speedAccuracy, boolean hasAccuracy, float accuracy,
                         String rawMaxSpeed) {
        double limitMetersPerSecond = limitMps(rawMaxSpeed);
        // Speed accuracy is optional and does not block the fix when absent, but position accuracy
        // is required and must be at most 25 m.
        boolean valid = fresh && hasSpeed && Double.isFinite(speedMetersPerSecond)
                && speedMetersPerSecond >= 0.0
                && limitMetersPerSecond > 0.0
                && hasAccuracy && Float.isFinite(accuracy) && accuracy >= 0f
                && accuracy <= ACCURACY_LIMIT_METERS
                && (!hasSpeedAccuracy
                || (Float.isFinite(speedAccuracy) && speedAccuracy >= 0f
                && speedAccuracy <= SPEED_ACCURACY_LIMIT_MPS));
        if (!valid) {
            reset();
            return new Result(false, false);
        }

        if (Double.compare(limitMetersPerSecond, lastLimit) != 0
                || (lastElapsed >= 0L
                && (elapsedRealtime < lastElapsed
                || elapsedRealtime - lastElapsed > MAX_FIX_GAP_MS))) {
            clearAlert();
        }
        lastLimit = limitMetersPerSecond;
        lastElapsed = elapsedRealtime;

        // With limit "60", the limit is 16.667 m/s and resetLimit is 16.389 m/s. Between the two,
        // the alert keeps its state but the 2 s timer restarts.
        double resetLimit = limitMetersPerSecond - (1.0 / 3.6);
        if (speedMetersPerSecond <= resetLimit) {
            aboveSince = -1L;
            active = false;
            return new Result(false, false);
        }

        if (speedMetersPerSecond <= limitMetersPerSecond) {
            aboveSince = -1L;
            return new Result(active, false);
        }

        if (aboveSince < 0L) aboveSince = elapsedRealtime;
        // If speed has been above the limit since 1000, the alert is still hidden at 2999 and
        // becomes active at 3000.
        if (!active && elapsedRealtime - aboveSince >= SUSTAINED_MS) active = true;
        boolean speak = active && elapsedRealtime - lastVoice >= VOICE_COOLDOWN_MS;
        if (speak) lastVoice = elapsedRealtime;
        return new Result(active, speak);
    }

    public void reset() {
        clearAlert();
        lastElapsed = -1L;
        lastLimit = Double.NaN;
    }

    private void clearAlert() {
        aboveSince = -1L;
        active = false;
    }

    private static double limitMps(String rawKilometersPerHour) {
        // Only plain decimals are read, so "60 mph" or "none" gives 0, which makes the fix invalid
        // and resets the policy.
        if (rawKilometersPerHour == null
                || !rawKilometersPerHour.matches("[0-9]+(?:\\.[0-9]+)?")) return 0.0;
        try {
            double value = Double.parseDouble(rawKilometersPerHour);
            return Double.isFinite(value) && value > 0.0 ? value / 3.6 : 0.0;
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    public static final class Result {
        public final boolean visible;
        public final boolean speak;

        Result(boolean visible, boolean speak) {
            this.visible = visible;
            this.speak = speak;
        }
    }
}
