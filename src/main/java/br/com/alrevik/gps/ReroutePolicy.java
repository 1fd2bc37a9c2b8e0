package br.com.alrevik.gps;

/** Requires a persistent off-route incident rather than accepting a single noisy GPS fix. */
public final class ReroutePolicy {
  private static final long CONFIRMATION_DELAY_MS = 3000L;
  private static final long FIRST_ATTEMPT_COOLDOWN_MS = 6000L;
  private static final long MAX_ATTEMPT_COOLDOWN_MS = 120000L;
  private static final int MIN_CONSECUTIVE_OFF_ROUTE = 4;

  private long since = -1L;
  private long last = -1L;
  private int count;
  private long lastAttempt = -1L;
  private int failures;

  public void resetConfirmation() {
    since = -1L;
    last = -1L;
    count = 0;
  }

  /**
   * A matched fix also clears the failure backoff.
   */
  public void matched() {
    resetConfirmation();
    failures = 0;
  }

  /**
   * Update the confirmation state and return true only after enough continuous off-route fixes
   * outside the retry cooldown. Inaccurate, invalid or near-route fixes drop evidence.
   */
  public boolean update(long timestamp, boolean onRoute, double accuracyMeters,
      double distanceMeters) {
    if (onRoute) {
      matched();
      return false;
    }
    if (timestamp <= 0L || !Double.isFinite(accuracyMeters) || accuracyMeters < 0
        || accuracyMeters > 25 || !Double.isFinite(distanceMeters)) {
      resetConfirmation();
      return false;
    }
    // The allowance is at least 45. Accuracy 20 gives 45, and accuracy 25 gives 50.
    double allowance = Math.max(45, accuracyMeters * 2);
    if (distanceMeters <= allowance) {
      resetConfirmation();
      return false;
    }
    // Repeated or out-of-order timestamps are ignored and keep the current evidence.
    if (timestamp <= last) return false;

    // A gap of more than five seconds between fixes restarts the evidence.
    if (since < 0 || timestamp - last > 5000L) {
      since = timestamp;
      count = 0;
    }
    last = timestamp;
    count++;

    // The cooldown for 0 to 3 failures is 6, 12, 24 and 48 s. failures is capped at 3, so the 120
    // s cap is never reached.
    long cooldown = Math.min(MAX_ATTEMPT_COOLDOWN_MS,
        FIRST_ATTEMPT_COOLDOWN_MS << Math.min(failures, 3));
    // Needs at least four fixes spanning 3 s, for example fixes at 0, 1, 2 and 3 s.
    if (count < MIN_CONSECUTIVE_OFF_ROUTE
        || timestamp - since < CONFIRMATION_DELAY_MS
        || (lastAttempt >= 0 && timestamp - lastAttempt < cooldown)) return false;
    // Returning true resets nothing. The caller must call attempted(), or true repeats on the next
    // fixes.
    return true;
  }

  /** Record a reroute attempt and restart confirmation. */
  public void attempted(long timestamp) {
    lastAttempt = timestamp;
    resetConfirmation();
  }

  /** Increase the retry backoff after a failed attempt and restart confirmation. */
  public void failed() {
    failures = Math.min(3, failures + 1);
    resetConfirmation();
  }
}
