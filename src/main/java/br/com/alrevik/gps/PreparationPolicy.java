/*
 * Returns how long to wait before retrying a pending preparation, or -1 when no retry should
 * happen.
 */
package br.com.alrevik.gps;

public final class PreparationPolicy {
  private PreparationPolicy() {}

  public static long retryDelay(int completedFailures, boolean preparationPending,
      boolean online, boolean prefetchReserved, boolean routeInFlight,
      boolean offlineRegionInFlight, long waitingTimeMs, String error) {
    // Only zero or one completed failures can lead to a retry. Any busy flag, being offline or a
    // negative count gives -1.
    if (!preparationPending || !online || prefetchReserved || routeInFlight
        || offlineRegionInFlight || completedFailures < 0 || completedFailures >= 2) return -1;
    if (error == null) error = "";
    // Errors that contain these statuses or messages are treated as final and never retried.
    if (error.equals("fatal") || error.contains("429") || error.contains("503")
        || error.contains("400") || error.contains("401") || error.contains("403")
        || error.contains("404") || error.contains("Sem caminho")
        || error.contains("Resposta muito grande") || error.contains("não segura")) {
      return -1;
    }
    // Zero failures give a 15 s delay and one gives 45 s. The wait must exceed 10 s plus the
    // delay, so with zero failures it must be over 25,000 ms.
    long delay = completedFailures == 0 ? 15_000L : 45_000L;
    return waitingTimeMs > 10_000L + delay ? delay : -1;
  }
}
