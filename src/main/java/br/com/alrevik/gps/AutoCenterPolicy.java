/*
 * Tracks the last map touch and whether it is still pressed. Recentering is due 5 s after that
 * touch, but only while enabled, not navigating, not animating and not pressed. clear() disarms it
 * until the next touch.
 */
package br.com.alrevik.gps;

/** Controle monotônico da recentralização automática do mapa em navegação. */
public final class AutoCenterPolicy {
    public static final long DELAY_MS = 5_000L;

    private long touchedAt = -1L;
    private boolean pressed;

    public void touch(long elapsedRealtime, boolean pressedNow) {
        touchedAt = elapsedRealtime;
        pressed = pressedNow;
    }

    public boolean due(long elapsedRealtime, boolean enabled, boolean navigating,
                       boolean animating) {
        return enabled && !navigating && !animating && !pressed
                && touchedAt >= 0L
                && elapsedRealtime - touchedAt >= DELAY_MS;
    }

    /**
     * Before any touch it reports the full delay.
     */
    public long remaining(long elapsedRealtime) {
        if (touchedAt < 0L) return DELAY_MS;
        return Math.max(0L, DELAY_MS - (elapsedRealtime - touchedAt));
    }

    public void clear() {
        touchedAt = -1L;
        pressed = false;
    }
}
