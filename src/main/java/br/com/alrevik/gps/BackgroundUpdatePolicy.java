package br.com.alrevik.gps;

/** Decide se o trabalho em segundo plano pode notificar o usuário. */
public final class BackgroundUpdatePolicy {
    /**
     * 30 minutes is 1,800,000 ms.
     */
    public static final long INTERVAL_MS = 30L * 60L * 1000L;

    private BackgroundUpdatePolicy() {
    }

    /**
     * Only when not in the foreground and not navigating; the version check belongs to
     * UpdatePolicy.shouldNotify.
     */
    public static boolean mayNotify(boolean backgroundWork, boolean foreground,
                                    boolean navigating, boolean canNotify,
                                    long latest, long notified) {
        return backgroundWork && !foreground && !navigating && canNotify
                && UpdatePolicy.shouldNotify(latest, notified);
    }
}
