/*
 * Confirms arrival only after at least three consecutive plausible fixes that span 3 s or more.
 * Any non-finite, negative or implausible value drops the run, and so does a gap over 10 s between
 * fixes. Timestamps not later than the previous one are ignored without changing any state.
 */
package br.com.alrevik.gps;

/** Decisão de chegada com confirmação temporal; toda incerteza fica do lado seguro. */
public final class ArrivalPolicy {
    private static final long SUSPENSION_MS = 10_000L;
    private static final long SUSTAIN_MS = 3_000L;
    private static final int REQUIRED_FIXES = 3;
    private static final double MAX_ACCURACY_METERS = 50.0;
    private static final double MAX_DESTINATION_ACCURACY_METERS = 50.0;
    private static final double MIN_PROGRESS_METERS = -1.0;
    private static final double MAX_SPEED_MPS = 35.0;
    private static final double MAX_SPEED_JITTER_MPS = 3.0;
    private long since = -1L;
    private long last = -1L;
    private int fixes;

    public boolean update(long elapsedRealtime, double speed, double speedJitter,
                          double accuracy, double remaining,
                          double destinationAccuracy, double progressDelta,
                          double effectiveArrivalMeters) {
        // On the first call last is -1, so only times of 0 or more pass.
        if (elapsedRealtime <= last) return false;
        if (last >= 0L && elapsedRealtime - last > SUSPENSION_MS) {
            since = -1L;
            fixes = 0;
        }
        last = elapsedRealtime;
        if (!Double.isFinite(speed) || !Double.isFinite(speedJitter)
                || !Double.isFinite(remaining) || !Double.isFinite(progressDelta)
                || !Double.isFinite(effectiveArrivalMeters)
                || !Double.isFinite(accuracy) || !Double.isFinite(destinationAccuracy)
                || accuracy < 0.0 || destinationAccuracy < 0.0
                || remaining < 0.0 || speed < 0.0 || speedJitter < 0.0) {
            since = -1L;
            fixes = 0;
            return false;
        }

        // The allowed remaining distance scales with speed between 25 and 40: speed 10 gives 25,
        // and speed 30 gives 37.5.
        double maxStep = Math.min(40.0, Math.max(25.0, 1.25 * speed));
        // progressDelta must lie between -1 and the smaller of 40 and effectiveArrivalMeters.
        boolean plausible = speed <= MAX_SPEED_MPS
                && speedJitter <= MAX_SPEED_JITTER_MPS
                && remaining <= maxStep
                && accuracy <= MAX_ACCURACY_METERS
                && destinationAccuracy <= MAX_DESTINATION_ACCURACY_METERS
                && progressDelta >= MIN_PROGRESS_METERS
                && progressDelta <= Math.min(40.0, effectiveArrivalMeters)
                && effectiveArrivalMeters >= 0.0;
        if (!plausible) {
            since = -1L;
            fixes = 0;
            return false;
        }
        if (since < 0L) since = elapsedRealtime;
        fixes++;
        // Fixes at 0, 1500 and 3000 confirm arrival. Fixes at 0, 1000 and 2000 do not, and need
        // another fix at 3000 or later.
        return fixes >= REQUIRED_FIXES && elapsedRealtime - since >= SUSTAIN_MS;
    }
}
