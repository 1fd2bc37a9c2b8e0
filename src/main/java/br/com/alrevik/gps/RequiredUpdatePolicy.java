package br.com.alrevik.gps;

/** Small pure policy for required-update gates. */
public final class RequiredUpdatePolicy {
  /** True only when a valid remote minimum build exists and is higher than the installed build. */
  public static boolean pending(long minimumBuild, long currentBuild) {
    // A minimum of zero or below means no valid remote value, so pending and satisfied can both be
    // false.
    return minimumBuild > 0L && currentBuild < minimumBuild;
  }

  /** True only for a valid remote minimum that the installed build meets. */
  public static boolean satisfied(long minimumBuild, long currentBuild) {
    return minimumBuild > 0L && currentBuild >= minimumBuild;
  }

  /** Keeps the higher of the previously remembered and the new minimum build. */
  public static long remember(long previousBuild, long minimumBuild) {
    // This never lowers the value: remember(7, 5) stays 7, so a smaller later minimum cannot lift
    // an existing gate.
    return minimumBuild > previousBuild ? minimumBuild : previousBuild;
  }

  /** True only when authenticated, the policy is available and no update gate is active. */
  public static boolean mayPresent(boolean authenticated, boolean policyUnavailable, boolean pendingUpdate) {
    return authenticated && !policyUnavailable && !pendingUpdate;
  }

  private RequiredUpdatePolicy() {}
}
