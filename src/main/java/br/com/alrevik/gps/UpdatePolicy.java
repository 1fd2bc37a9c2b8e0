/*
 * Holds the constants and checks that govern update discovery: URL and origin validation, hash and
 * size checks, version comparison, and timing rules for checks, retries and snoozed offers.
 */
package br.com.alrevik.gps;

import java.net.URI;
import java.util.Locale;

/** Durable update-session policy. */
public final class UpdatePolicy {
    /**
     * Check interval of 30 minutes, snooze of 24 hours, manifest cap of 64 KiB and APK cap of 20
     * MiB.
     */
    public static final long CHECK_INTERVAL_MS = 30L * 60L * 1000L;
    public static final long SNOOZE_MS = 24L * 60L * 60L * 1000L;
    public static final long MAX_MANIFEST_BYTES = 64L * 1024L;
    public static final long MAX_APK_BYTES = 20L * 1024L * 1024L;

    private UpdatePolicy() { }

    public static boolean configured(String manifestUrl) { return validHttps(manifestUrl); }

    /**
     * Requires an https scheme and a non-empty host, with no user info and no fragment. Null or
     * unparsable input lands in the catch and returns false.
     */
    public static boolean validHttps(String value) {
        try {
            URI uri = new URI(value);
            return value != null && !value.isEmpty()
                    && "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null && !uri.getHost().isEmpty()
                    && uri.getUserInfo() == null && uri.getFragment() == null;
        } catch (Exception e) { return false; }
    }

    public static boolean sameHttpsOrigin(String left, String right) {
        if (!validHttps(left) || !validHttps(right)) return false;
        try {
            URI a = new URI(left), b = new URI(right);
            return a.getScheme().equalsIgnoreCase(b.getScheme())
                    && a.getHost().equalsIgnoreCase(b.getHost())
                    && port(a) == port(b);
        } catch (Exception e) { return false; }
    }

    private static int port(URI uri) {
        return uri.getPort() < 0 ? 443 : uri.getPort();
    }

    /**
     * Exactly 64 hex characters in either case.
     */
    public static boolean validSha256(String value) {
        return value != null && value.matches("(?i)[0-9a-f]{64}");
    }

    /**
     * A latest version of 0 or below never counts as newer.
     */
    public static boolean updateIsNewer(long latest, long installed) {
        return latest > installed && latest > 0;
    }

    public static boolean validSize(long bytes) {
        return bytes > 0 && bytes <= MAX_APK_BYTES;
    }

    /**
     * A stored time in the future counts as due, as does a missing time. For example, last at
     * 1,000 ms and now at 500 ms returns true.
     */
    public static boolean autoCheckDue(long lastMs, long nowMs) {
        return nowMs > 0 && (lastMs <= 0 || lastMs > nowMs || nowMs - lastMs >= CHECK_INTERVAL_MS);
    }

    public static boolean shouldCheck(boolean manual, long lastMs, long nowMs) {
        return nowMs > 0 && (manual || autoCheckDue(lastMs, nowMs));
    }

    public static boolean shouldNotify(long latest, long notified) {
        return latest > 0 && latest > notified;
    }

    /**
     * Same rules as autoCheckDue, with a fixed 5-minute gap.
     */
    public static boolean retryDue(long lastMs, long nowMs) {
        return nowMs > 0 && (lastMs <= 0 || lastMs > nowMs || nowMs - lastMs >= 5L * 60L * 1000L);
    }

    /**
     * Due once the offer time has passed. An offer more than 24 hours ahead is also treated as
     * due, which bounds how far a stored snooze time can reach.
     */
    public static boolean offerDue(long offerMs, long nowMs) {
        return offerMs <= nowMs || offerMs - nowMs > SNOOZE_MS;
    }

    public static boolean canPresent(boolean checkReady, boolean busy, boolean manual) {
        return checkReady && !busy && !manual;
    }

    /**
     * Null becomes ""; other values are lowercased with Locale.US, so locale-specific case rules
     * do not apply.
     */
    public static String normalizedHash(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }
}
