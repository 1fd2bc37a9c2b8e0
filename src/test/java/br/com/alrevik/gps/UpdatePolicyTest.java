/*
 * Pure unit checks of the update rules. They cover validation of manifest URLs, origins, hashes
 * and sizes, decisions about time measured against the fixed NOW, and the required-build
 * bookkeeping.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
    /**
     * A fixed clock value, so every time check is relative to the same instant.
     */
    static final long NOW = 1_800_000_000_000L;

    @Test public void manifestValuesAreValidated() {
        assertTrue(UpdatePolicy.configured("https://app-updates.example/rumo/update.json"));
        // Only https URLs without user info are accepted, and null is refused.
        assertFalse(UpdatePolicy.validHttps("http://app-updates.example/a.apk"));
        assertFalse(UpdatePolicy.validHttps("https://user@app-updates.example/a.apk"));
        assertFalse(UpdatePolicy.validHttps(null));
        // Origins compare the host without regard to case and treat port 443 the same as no port,
        // while any other port differs.
        assertTrue(UpdatePolicy.sameHttpsOrigin("https://app-updates.example/u.json", "https://APP-UPDATES.example:443/a.apk"));
        assertFalse(UpdatePolicy.sameHttpsOrigin("https://app-updates.example/u.json", "https://app-updates.example:8443/a.apk"));
        // A SHA-256 must be 64 hex digits; upper case passes and 62 digits fail.
        assertTrue(UpdatePolicy.validSha256("AB".repeat(32)));
        assertFalse(UpdatePolicy.validSha256("ab".repeat(31)));
        // One byte over MAX_APK_BYTES is too large, and an equal build number is not newer.
        assertFalse(UpdatePolicy.validSize(UpdatePolicy.MAX_APK_BYTES + 1));
        assertFalse(UpdatePolicy.updateIsNewer(720, 720));
    }

    @Test public void checksRetriesOffersAndNotificationsFollowTheClock() {
        // A last check of 0, or one in the future, makes an automatic check due; one a minute ago
        // does not.
        assertTrue(UpdatePolicy.autoCheckDue(0, NOW));
        assertFalse(UpdatePolicy.autoCheckDue(NOW - 60_000, NOW));
        assertTrue(UpdatePolicy.autoCheckDue(NOW + 60_000, NOW));
        assertTrue(UpdatePolicy.shouldCheck(true, NOW, NOW));
        // A retry is due 300 000 ms later but not 60 000 ms later.
        assertFalse(UpdatePolicy.retryDue(NOW - 60_000, NOW));
        assertTrue(UpdatePolicy.retryDue(NOW - 300_000, NOW));
        // An offer is not due when the first value is a second ahead, but is when it lies more
        // than SNOOZE_MS ahead.
        assertFalse(UpdatePolicy.offerDue(NOW + 1000, NOW));
        assertTrue(UpdatePolicy.offerDue(NOW + UpdatePolicy.SNOOZE_MS + 1, NOW));
        assertFalse(UpdatePolicy.canPresent(true, true, false));
        // Notifying is refused when the second flag is set, and when the last argument already
        // equals the offered build, 721.
        assertFalse(BackgroundUpdatePolicy.mayNotify(true, true, false, true, 721, 0));
        assertTrue(BackgroundUpdatePolicy.mayNotify(true, false, false, true, 721, 0));
        assertFalse(BackgroundUpdatePolicy.mayNotify(true, false, false, true, 721, 721));
    }

    @Test public void theRequiredBuildIsRememberedAndGates() {
        // remember keeps the larger of the two builds.
        assertEquals(730, RequiredUpdatePolicy.remember(730, 725));
        assertEquals(731, RequiredUpdatePolicy.remember(730, 731));
        // A required build above the installed one is pending, and 0 never is. satisfied needs a
        // nonzero required build no higher than the installed one.
        assertTrue(RequiredUpdatePolicy.pending(721, 720));
        assertFalse(RequiredUpdatePolicy.pending(0, 720));
        assertFalse(RequiredUpdatePolicy.satisfied(0, 720));
        assertTrue(RequiredUpdatePolicy.satisfied(720, 720));
    }
}
